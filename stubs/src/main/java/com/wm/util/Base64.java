// Stand-in for the host's Base64 helper, on java.util.Base64 (MIME decoding ignores line breaks).
package com.wm.util;

public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
