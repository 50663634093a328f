package app.pelmetro.custom;

/**
 * A reply from the device that BluzClient does not parse itself.
 */
public class CustomData {
	public final int what;
	public final int arg1;
	public final int arg2;
	/**
	 * The array is kept as given, not copied.
	 */
	public final byte[] data;

	public CustomData(int what, int arg1, int arg2, byte[] data) {
		this.what = what;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.data = data;
	}
}
