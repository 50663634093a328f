/*
 * Assembles little-endian numbers from the first four or two bytes, so {1, 2, 0, 0} reads as 513;
 * shorter arrays throw.
 */
package util.convert;

/**
 * Reads little-endian numbers.
 */
public final class ByteArrayReader {

	private ByteArrayReader() {
	}

	public static int readInt(byte[] bytes) {
		return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16
				| (bytes[3] & 0xff) << 24;
	}

	/**
	 * The result is signed: {0, 0x80} gives -32768.
	 */
	public static short readShort(byte[] bytes) {
		return (short) ((bytes[0] & 0xff) | (bytes[1] & 0xff) << 8);
	}
}
