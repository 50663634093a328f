package com.actions.ibluz.factory;

import java.io.IOException;

/**
 * The app's side of the Bluetooth link to a bluz device, usually over its socket. The app
 * implements it and hands it to BluzClient.
 */
public interface IBluzIO {

	/**
	 * Writes all the bytes to the device.
	 */
	void write(byte[] buffer) throws IOException;

	/**
	 * Blocks until bytes arrive.
	 *
	 * @return the count read into buffer, -1 at the end of the link
	 */
	int read(byte[] buffer) throws IOException;
}
