/*
 * Stand-in for the app's cipher library: the cipher is not rebuilt here, so bytes pass unchanged
 * both ways.
 */
package jp.ne.obbelor.googleplay_hoshikare;

public class Basic {
	public static byte[] Cipher_Encode(byte[] data) {
		return data;
	}

	public static byte[] Cipher_Decode(byte[] data) {
		return data;
	}
}
