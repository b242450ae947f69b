// Stand-in for the host's secure string: holds a password's characters.
package com.wm.util.security;

public class WmSecureString {
	private final char[] chars;

	public WmSecureString(String value) {
		chars = value.toCharArray();
	}

	public String toString() {
		return new String(chars);
	}
}
