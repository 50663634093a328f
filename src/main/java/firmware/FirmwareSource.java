package firmware;

import java.util.List;

/**
 * An OTA image whose parts are served in 512-byte packages.
 */
public interface FirmwareSource {

	/**
	 * pid picks the part, and index, a short, picks one of its packages.
	 */
	byte[] readPackage(byte pid, short index);

	int getPartPackageCount(byte pid);

	void close();

	List<FirmwarePart> getParts();

	boolean hasPart(byte pid);
}
