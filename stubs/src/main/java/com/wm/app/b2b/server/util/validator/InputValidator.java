// Stand-in for the host's input validator.
package com.wm.app.b2b.server.util.validator;

public class InputValidator {
	private static final InputValidator INSTANCE = new InputValidator();

	public static InputValidator getInstance() {
		return INSTANCE;
	}

	/** The text itself when every character is ASCII, else null. */
	public String validateAscii(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 127) {
				return null;
			}
		}
		return text;
	}
}
