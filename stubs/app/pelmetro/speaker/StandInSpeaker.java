package app.pelmetro.speaker;

import com.actions.ibluz.factory.IBluzIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the bluz speaker, not the real device. It decodes the frames that the app writes,
 * records them, keeps the state that the commands change, answers each query 0x51NN with the reply
 * 0x41NN built from that state and from the names given to it, and sends back unchanged a key that
 * it does not know. Frames are little-endian: key u16 | arg1 i32 | arg2 i32 | len u16 | data.
 */
public class StandInSpeaker implements IBluzIO {

	/** One frame as the speaker received it. */
	public static class Frame {
		public final int key;
		public final int arg1;
		public final int arg2;
		public final byte[] data;

		Frame(int key, int arg1, int arg2, byte[] data) {
			this.key = key;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.data = data;
		}
	}

	// setMode's keys for the mode ids that do not follow 0x5000 + id
	private static final int[][] MODE_KEYS = {{0x500A, 0}, {0x500F, 1}, {0x5010, 2}, {0x500C, 3},
			{0x500D, 4}, {0x5015, 5}, {0x500E, 8}, {0x5012, 9}, {0x5011, 10}, {0x5013, 13}, {0x5014, 21}};
	private static final Charset NAMES = Charset.forName("GB2312");

	public final List<Frame> frames = new ArrayList<Frame>();
	public final List<String> tracks = new ArrayList<String>();
	public final List<Integer> durations = new ArrayList<Integer>();
	public final List<String> folders = new ArrayList<String>();
	public final List<String> devices = new ArrayList<String>();
	public final List<byte[]> addresses = new ArrayList<byte[]>();
	public int feature;

	public int mode;
	public boolean playing;
	public int volume;
	public int repeat;
	public int track;
	public int band;
	public int channel;
	public byte[] buffer;

	private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private byte[] unread;

	public void addTrack(String name, int durationMs) {
		tracks.add(name);
		durations.add(durationMs);
	}

	public void addDevice(byte[] address, String name) {
		addresses.add(address);
		devices.add(name);
	}

	@Override
	public void write(byte[] bytes) {
		ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		while (in.remaining() >= 12) {
			int key = in.getShort() & 0xffff;
			int arg1 = in.getInt();
			int arg2 = in.getInt();
			byte[] data = null;
			int len = in.getShort() & 0xffff;
			if (len > 0) {
				data = new byte[len];
				in.get(data);
			}
			Frame frame = new Frame(key, arg1, arg2, data);
			frames.add(frame);
			handle(frame);
		}
	}

	@Override
	public int read(byte[] out) throws IOException {
		try {
			if (unread == null) {
				unread = replies.take();
			}
		} catch (InterruptedException e) {
			return -1;
		}
		int n = Math.min(out.length, unread.length);
		System.arraycopy(unread, 0, out, 0, n);
		unread = n == unread.length ? null : Arrays.copyOfRange(unread, n, unread.length);
		return n;
	}

	private void handle(Frame f) {
		if (f.key >= 0x5000 && f.key <= 0x50FF) {
			mode = f.key - 0x5000;
			for (int[] pair : MODE_KEYS) {
				if (pair[0] == f.key) {
					mode = pair[1];
				}
			}
			return;
		}
		switch (f.key) {
		case 0x432C: playing = true; return;
		case 0x432D: playing = false; return;
		case 0x4323: track = (track + 1) % tracks.size(); return;
		case 0x4324: track = (track + tracks.size() - 1) % tracks.size(); return;
		case 0x5311: track = f.arg1; return;
		case 0x5310: repeat = f.arg2; return;
		case 0x5320: band = f.arg1; return;
		case 0x5321: channel = f.arg1; return;
		case 0x5312: buffer = f.data; return;
		case 0x5300:
			if (f.arg1 == 1) {
				volume = f.arg2;
			}
			return;
		default:
			break;
		}
		Out o = new Out();
		switch (f.key) {
		case 0x5100:
			o.u8(mode).u8(playing ? 1 : 0).u8(volume).u8(repeat);
			if (mode == 3) {
				o.u8(1).u8(volume == 0 ? 1 : 0);
			} else if (mode == 4) {
				o.u8(1).u8(0);
			} else if (mode == 5) {
				o.u8(1).u16(track).u16(tracks.size());
			} else if (mode == 13 || mode == 21) {
				o.u8(band).u16(channel);
			} else {
				o.u16(track).u16(tracks.size()).name(tracks.get(track));
			}
			reply(0x4100, 0, 0, o);
			break;
		case 0x5102:
			reply(0x4102, feature, 0, o);
			break;
		case 0x5103:
		case 0x5132:
			reply(f.key - 0x1000, folders.size(), 0, o.indexed(folders));
			break;
		case 0x5110:
			reply(0x4110, 0, 0, o.u16(track).name(tracks.get(track)));
			break;
		case 0x5111:
			reply(0x4111, buffer == null ? 0 : buffer.length, 0, o.bytes(buffer));
			break;
		case 0x5112:
			for (int i = 0; i < tracks.size(); i++) {
				o.u16(i).name(tracks.get(i));
				if (feature > 0) {
					o.i32(durations.get(i));
				}
			}
			reply(0x4112, tracks.size(), 0, o);
			break;
		case 0x5120:
			for (int i = 0; i < devices.size(); i++) {
				o.bytes(addresses.get(i)).name(devices.get(i));
			}
			reply(0x4120, devices.size(), 0, o);
			break;
		case 0x5130:
		case 0x5131:
			reply(f.key - 0x1000, tracks.size(), 0, o.indexed(tracks));
			break;
		case 0x5133:
			reply(0x4133, 0, 0, o.u16(track).u16(tracks.size()).u8(playing ? 1 : 0));
			break;
		default:
			reply(f.key, f.arg1, f.arg2, o.bytes(f.data));
			break;
		}
	}

	private void reply(int key, int arg1, int arg2, Out data) {
		byte[] body = data.bytes.toByteArray();
		Out frame = new Out().u16(key).i32(arg1).i32(arg2).u16(body.length).bytes(body);
		replies.add(frame.bytes.toByteArray());
	}

	/** Little-endian writer of a reply. */
	private static class Out {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Out u8(int v) {
			bytes.write(v);
			return this;
		}

		Out u16(int v) {
			return u8(v).u8(v >> 8);
		}

		Out i32(int v) {
			return u16(v).u16(v >> 16);
		}

		Out bytes(byte[] b) {
			if (b != null) {
				bytes.write(b, 0, b.length);
			}
			return this;
		}

		Out name(String name) {
			byte[] padded = new byte[32];
			byte[] raw = name.getBytes(NAMES);
			System.arraycopy(raw, 0, padded, 0, Math.min(raw.length, 32));
			return bytes(padded);
		}

		Out indexed(List<String> names) {
			for (int i = 0; i < names.size(); i++) {
				u16(i).name(names.get(i));
			}
			return this;
		}
	}
}
