/*
 * Builds a CustomData from a reply's id, two arguments and payload, passing each through
 * unchanged.
 */
package app.pelmetro.custom;

public final class CustomDataFactory {

	private CustomDataFactory() {
	}

	public static CustomData create(int what, int arg1, int arg2, byte[] data) {
		return new CustomData(what, arg1, arg2, data);
	}
}
