package util.convert;

/**
 * Decodes a BCD date: each byte is two digits, so 20 26 08 01 gives "20260801".
 */
public final class DateBytesDecoder {

	private DateBytesDecoder() {
	}

	public static String decode(byte[] bytes, int offset, int length) {
		StringBuilder digits = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The mask keeps a high nibble of 8 or more from going negative. A nibble above 9
			// writes two digits, so 0x1A gives "110".
			digits.append((bytes[i] >> 4) & 0xf).append(bytes[i] & 0xf);
		}
		return digits.toString();
	}
}
