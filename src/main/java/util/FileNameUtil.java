package util;

public final class FileNameUtil {

	private FileNameUtil() {
	}

	/**
	 * @return the text after the last dot of the name, "" when there is none
	 */
	public static String getExtension(String name) {
		// "a.tar.gz" gives "gz", ".profile" gives "profile", and "name." gives "".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
