/*
 * Decodes the device's reply records from a byte array at a given offset and encodes the records
 * sent to it, over little-endian ByteBuffers, next to the listener interfaces BluzClient calls
 * with them. Every name is a fixed 32-byte GB2312 field, read up to its first zero and written cut
 * or zero-padded. Each record's static size() is the byte count its constructor consumes, so
 * consecutive records can be read by stepping the offset by size(). One- and two-byte fields are
 * masked so they decode as unsigned.
 */
package app.pelmetro.client;

import app.pelmetro.custom.CustomData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The listeners that BluzClient calls and the records that it reads from the device's replies or
 * sends to it. All numbers are little-endian; names are 32 bytes of GB2312, zero-padded.
 */
public final class BluzTypes {

	private static final Charset NAME_CHARSET = Charset.forName("GB2312");
	private static final int NAME_SIZE = 32;

	private BluzTypes() {
	}

	/**
	 * Position starts at offset and the limit is the array end, so relative gets read from offset
	 * onward; reading past the end throws BufferUnderflowException.
	 */
	private static ByteBuffer reader(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, data.length - offset).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Always consumes all 32 bytes so the buffer lands on the next field, then keeps the bytes
	 * before the first zero; a name filling all 32 bytes is kept whole.
	 */
	private static String readName(ByteBuffer in) {
		byte[] raw = new byte[NAME_SIZE];
		in.get(raw);
		int len = 0;
		while (len < NAME_SIZE && raw[len] != 0) {
			len++;
		}
		return new String(raw, 0, len, NAME_CHARSET);
	}

	/**
	 * Longer encodings are cut at 32 bytes and shorter ones zero-padded, so "Night" writes 5 bytes
	 * then 27 zeros.
	 */
	private static void writeName(ByteBuffer out, String name) {
		byte[] raw = name.getBytes(NAME_CHARSET);
		byte[] padded = new byte[NAME_SIZE];
		System.arraycopy(raw, 0, padded, 0, Math.min(raw.length, NAME_SIZE));
		out.put(padded);
	}

	/**
	 * The backing array is zeroed and exactly size bytes, and array() returns it whole, so each
	 * toBytes result has a fixed length.
	 */
	private static ByteBuffer writer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public interface DeviceListener {
		void onDeviceList(ArrayList<DeviceEntry> list);
	}

	public interface PlaylistListener {
		void onPlaylist(ArrayList<PlayListEntry> list);
	}

	public interface FileListener {
		void onFileList(ArrayList<FileEntry> list);
	}

	public interface FolderListener {
		void onFolderList(ArrayList<FolderEntry> list);
	}

	public interface StatusListener {
		void onStatus(StatusInfo info);
	}

	public interface TrackInfoListener {
		void onTrackInfo(TrackInfo info);
	}

	public interface DataListener {
		void onData(int arg, byte[] data);
	}

	public interface ItemListener {
		void onItemList(ArrayList<PlaylistItem> list);
	}

	public interface CommandListener {
		void onCommand(int id, int arg1, int arg2, byte[] data);
	}

	public interface PlaybackListener {
		void onPlaybackStatus(Header header, Metadata meta, ExtInfo ext, AudioInfo audio,
				ChannelInfo channel, UsbInfo usb);
	}

	public interface CustomDataListener {
		void onCustomData(CustomData data);
	}

	/** First part of the playback status: state 1 is playing, 0 paused. */
	public static class Header {
		public int mode;
		public int state;
		public int volume;
		public int repeat;

		public Header(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			// Masking turns a byte such as 0xC8 into 200 rather than -56.
			mode = in.get() & 0xff;
			state = in.get() & 0xff;
			volume = in.get() & 0xff;
			repeat = in.get() & 0xff;
		}

		public static int size() {
			return 4;
		}
	}

	/** The playing track, for the music modes. */
	public static class Metadata {
		public int index;
		public int count;
		public String name;

		public Metadata(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			// Both are u16, so bytes 0xFF 0xFF give 65535.
			index = in.getShort() & 0xffff;
			count = in.getShort() & 0xffff;
			name = readName(in);
		}

		public static int size() {
			return 4 + NAME_SIZE;
		}
	}

	public static class AudioInfo {
		public int connected;
		public int muted;

		public AudioInfo(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			connected = in.get() & 0xff;
			muted = in.get() & 0xff;
		}

		public static int size() {
			return 2;
		}
	}

	public static class ExtInfo {
		public int connected;
		public int type;

		public ExtInfo(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			connected = in.get() & 0xff;
			type = in.get() & 0xff;
		}

		public static int size() {
			return 2;
		}
	}

	public static class UsbInfo {
		public int connected;
		public int index;
		public int count;

		public UsbInfo(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			connected = in.get() & 0xff;
			// A 1-byte flag followed by two u16 fields, 5 bytes with no padding.
			index = in.getShort() & 0xffff;
			count = in.getShort() & 0xffff;
		}

		public static int size() {
			return 5;
		}
	}

	public static class ChannelInfo {
		public int band;
		public int channel;

		public ChannelInfo(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			band = in.get() & 0xff;
			channel = in.getShort() & 0xffff;
		}

		public static int size() {
			return 3;
		}
	}

	/** An index, then a name: the shape of several records. */
	static class IndexedName {
		public int index;
		public String name;

		IndexedName(int index, String name) {
			this.index = index;
			this.name = name;
		}

		/**
		 * Reads a u16 index then the 32-byte name, 34 bytes, matching size().
		 */
		IndexedName(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			index = in.getShort() & 0xffff;
			name = readName(in);
		}

		public static int size() {
			return 2 + NAME_SIZE;
		}
	}

	public static class PlayListEntry extends IndexedName {
		public PlayListEntry(int index, String name) {
			super(index, name);
		}

		public PlayListEntry(byte[] data, int offset) {
			super(data, offset);
		}

		public byte[] toBytes() {
			// Index 7 writes 7, 0; an index above 65535 keeps only its low 16 bits.
			ByteBuffer out = writer(size()).putShort((short) index);
			writeName(out, name);
			return out.array();
		}
	}

	public static class FileEntry extends IndexedName {
		public FileEntry(byte[] data, int offset) {
			super(data, offset);
		}
	}

	public static class FolderEntry extends IndexedName {
		public FolderEntry(byte[] data, int offset) {
			super(data, offset);
		}
	}

	public static class DeviceEntry {
		public byte[] address = new byte[6];
		public String name;

		/**
		 * Fills the preallocated 6-byte address, then reads the name: 38 bytes.
		 */
		public DeviceEntry(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			in.get(address);
			name = readName(in);
		}

		public static int size() {
			return 6 + NAME_SIZE;
		}
	}

	public static class StatusInfo {
		public int index;
		public int count;
		public int state;

		public StatusInfo(int index, int count, int state) {
			this.index = index;
			this.count = count;
			this.state = state;
		}

		public StatusInfo(byte[] data, int offset) {
			ByteBuffer in = reader(data, offset);
			index = in.getShort() & 0xffff;
			count = in.getShort() & 0xffff;
			state = in.get() & 0xff;
		}

		public static int size() {
			return 5;
		}

		/**
		 * StatusInfo(2, 9, 1) gives {2, 0, 9, 0, 1}.
		 */
		public byte[] toBytes() {
			return writer(size()).putShort((short) index).putShort((short) count)
					.put((byte) state).array();
		}
	}

	public static class TrackInfo extends IndexedName {
		public TrackInfo(byte[] data, int offset) {
			super(data, offset);
		}
	}

	/** An item of the device's list; the duration in ms comes only when the feature is above 0. */
	public static class PlaylistItem {
		public int index;
		public String name;
		public int duration;

		/**
		 * The caller must pass the same feature to size(feature) to step between items; with
		 * feature 0 or below, duration stays 0.
		 */
		public PlaylistItem(byte[] data, int offset, int feature) {
			ByteBuffer in = reader(data, offset);
			index = in.getShort() & 0xffff;
			name = readName(in);
			if (feature > 0) {
				// A signed 4-byte int, not masked like the shorter fields.
				duration = in.getInt();
			}
		}

		public static int size(int feature) {
			return 2 + NAME_SIZE + (feature > 0 ? 4 : 0);
		}
	}

	public static class DeviceInfo {
		public String name;

		public DeviceInfo(String name) {
			this.name = name;
		}

		/**
		 * Only the 32-byte name, with no index.
		 */
		public byte[] toBytes() {
			ByteBuffer out = writer(NAME_SIZE);
			writeName(out, name);
			return out.array();
		}
	}

	public static class Param {
		private final int value;

		public Param(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Sound effect: the equaliser preset, then the gains of five bands. */
	public static class DaeParam {
		public int eq;
		public byte[] gains;

		public DaeParam(int eq, byte[] gains) {
			this.eq = eq;
			this.gains = gains;
		}

		public byte[] toBytes() {
			// Eq takes one byte, then exactly the first five gains; a gains array shorter than
			// five throws IndexOutOfBoundsException, and later entries are ignored.
			return writer(1 + 5).put((byte) eq).put(gains, 0, 5).array();
		}
	}
}
