/*
 * Holds one part-table entry of an OTA image: part id, size, maximum size, byte offset and
 * checksum, fixed at construction; only id, size and offset have getters.
 */
package firmware;

/**
 * One entry of an OTA image's part table.
 */
public class FirmwarePart {

	private final byte id;
	private final int size;
	private final int maxSize;
	private final int offset;
	private final short checkSum;

	public FirmwarePart(byte id, int size, int maxSize, int offset, short checkSum) {
		this.id = id;
		this.size = size;
		this.maxSize = maxSize;
		this.offset = offset;
		this.checkSum = checkSum;
	}

	public byte getId() {
		return id;
	}

	public int getSize() {
		return size;
	}

	public int getOffset() {
		return offset;
	}
}
