package app.pelmetro.client;

/**
 * Callbacks between the IO channel and its user.
 */
public final class BluzCallbacks {

	private BluzCallbacks() {
	}

	/**
	 * Takes each message that arrives from the device, on the channel's reader thread.
	 */
	public interface MessageSink {
		/**
		 * data is null, not empty, when a frame carries no bytes. This runs on the reader thread,
		 * and no further frame is read until it returns.
		 */
		void dispatchMessage(int id, int arg1, int arg2, byte[] data);
	}
}
