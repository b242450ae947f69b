// Replacement for the process model's XML library: the failure of reading or writing a model file.
package com.webmethods.core.xml;

public class XmlFile {
	public static class XmlFileSerializationException extends Exception {
		private static final long serialVersionUID = 1L;

		public XmlFileSerializationException(String message) {
			super(message);
		}

		public XmlFileSerializationException(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}
}
