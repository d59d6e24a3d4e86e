package de.alrivel.android.utils;

/**
 * Base64 encoding for the app's own code. It takes the flags of {@link android.util.Base64}
 * (for example 3 = NO_PADDING | NO_WRAP, as used for the password hash) and hands on to it.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes input as Base64 ASCII bytes.
	 *
	 * @param input the bytes to encode
	 * @param flags the flags of {@link android.util.Base64}, e.g. NO_PADDING (1) and NO_WRAP (2)
	 * @return the encoded bytes
	 */
	public static byte[] encode(byte[] input, int flags) {
		return android.util.Base64.encode(input, flags);
	}
}
