package app.pelmetro.client;

import android.util.Log;

import com.actions.ibluz.factory.IBluzIO;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Frames messages over an {@link IBluzIO}. A frame, both ways, is little-endian:
 * key u16 | arg1 i32 | arg2 i32 | len u16 | data[len].
 */
public class IoChannel {

	private static final String TAG = "IoChannel";
	/**
	 * 2 + 4 + 4 + 2: key, arg1, arg2 and len.
	 */
	private static final int HEADER_SIZE = 12;

	private final IBluzIO io;
	/**
	 * volatile because these are set from the caller's thread and read on the reader thread.
	 */
	private volatile BluzCallbacks.MessageSink sink = null;
	private volatile boolean enabled = true;

	public IoChannel(IBluzIO io) {
		this.io = io;
	}

	/**
	 * Starts the reader thread, which hands each whole frame that arrives to the sink.
	 */
	public void init() {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, TAG);
		// A daemon, so a reader blocked in io.read does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public void setMessageSink(BluzCallbacks.MessageSink sink) {
		this.sink = sink;
	}

	/**
	 * While disabled, nothing is written and the frames received are dropped.
	 */
	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public void send(int key, int arg1, int arg2, byte[] data) {
		// Null data sends len 0 and no payload.
		int len = data == null ? 0 : data.length;
		ByteBuffer frame = ByteBuffer.allocate(HEADER_SIZE + len).order(ByteOrder.LITTLE_ENDIAN);
		frame.putShort((short) key).putInt(arg1).putInt(arg2).putShort((short) len);
		if (data != null) {
			frame.put(data);
		}
		write(frame.array());
	}

	public void write(byte[] bytes) {
		if (!enabled) {
			return;
		}
		// A failed write is only logged; the caller is not told.
		try {
			io.write(bytes);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	private void readLoop() {
		byte[] chunk = new byte[1024];
		// Holds the tail of a frame cut across reads until the rest arrives. Reading ends at -1 or
		// at an IOException, and no frame is delivered after that.
		byte[] pending = new byte[0];
		try {
			int n;
			while ((n = io.read(chunk)) != -1) {
				byte[] joined = Arrays.copyOf(pending, pending.length + n);
				System.arraycopy(chunk, 0, joined, pending.length, n);
				pending = dispatchFrames(joined);
			}
		} catch (IOException e) {
			Log.e(TAG, "read failed", e);
		}
	}

	// Hands each whole frame at the start of buf to the sink and returns the bytes left over.
	private byte[] dispatchFrames(byte[] buf) {
		ByteBuffer in = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
		while (in.remaining() >= HEADER_SIZE) {
			int start = in.position();
			int key = in.getShort() & 0xffff;
			int arg1 = in.getInt();
			int arg2 = in.getInt();
			int len = in.getShort() & 0xffff;
			// Incomplete frame: rewind to its key so the whole frame stays pending. A 15-byte
			// frame read as 13 then 2 bytes waits here once.
			if (in.remaining() < len) {
				in.position(start);
				break;
			}
			byte[] data = null;
			if (len > 0) {
				data = new byte[len];
				in.get(data);
			}
			// Read once, so a sink cleared between the check and the call is never called as null.
			BluzCallbacks.MessageSink target = sink;
			// Frames that arrive while disabled are consumed and lost, not held for later.
			if (enabled && target != null) {
				target.dispatchMessage(key, arg1, arg2, data);
			}
		}
		return Arrays.copyOfRange(buf, in.position(), buf.length);
	}
}
