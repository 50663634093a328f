/*
 * Tests BluzClient against StandInSpeaker, which records each frame the client sends and answers
 * requests, plus one test with a queue-fed IBluzIO. Commands are checked by comparing the
 * speaker's recorded frames by position. Replies are checked by storing what a listener gets in an
 * AtomicReference and pumping the main looper in await until it is non-null. The tests cover frame
 * contents, the enabled switch, reassembly of split and joined frames, the status parts per mode,
 * list and single replies, the feature-dependent item layout and the fallback for unknown replies.
 */
package app.pelmetro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.pelmetro.client.BluzTypes.DeviceEntry;
import app.pelmetro.client.BluzTypes.FileEntry;
import app.pelmetro.client.BluzTypes.FolderEntry;
import app.pelmetro.client.BluzTypes.Header;
import app.pelmetro.client.BluzTypes.PlayListEntry;
import app.pelmetro.client.BluzTypes.PlaylistItem;
import app.pelmetro.client.BluzTypes.StatusInfo;
import app.pelmetro.client.BluzTypes.TrackInfo;
import app.pelmetro.custom.CustomData;
import app.pelmetro.speaker.StandInSpeaker;
import app.pelmetro.speaker.StandInSpeaker.Frame;

import com.actions.ibluz.factory.IBluzIO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluzClientTest {

	/**
	 * Expected in an argument slot that the command leaves unused, as in the setMode and play
	 * assertions.
	 */
	private static final int NONE = Integer.MIN_VALUE;

	private StandInSpeaker speaker;
	private BluzClient client;

	@Before
	public void setUp() {
		// A new speaker and client for each test; the counts below, such as 3 tracks with Coda at
		// index 2, come from this setup.
		speaker = new StandInSpeaker();
		speaker.addTrack("Intro", 61000);
		speaker.addTrack("Blue Sky", 185000);
		speaker.addTrack("Coda", 92000);
		Collections.addAll(speaker.folders, "Music", "Podcasts");
		client = new BluzClient(speaker);
	}

	/** Runs the main looper until the reply has come, as the app's own looper would. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// About three seconds at most; the final assert fails the test when no reply has come.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("no reply came", done.getAsBoolean());
	}

	private static <T> T await(AtomicReference<T> reply) throws InterruptedException {
		// Done once the listener has stored anything, so a null reply would look like no reply.
		await(() -> reply.get() != null);
		return reply.get();
	}

	/**
	 * Uses the same 12-byte little-endian header as IoChannel.send; null data gives length 0 and a
	 * 12-byte frame.
	 */
	private static byte[] frame(int key, int arg1, int arg2, byte[] data) {
		int len = data == null ? 0 : data.length;
		ByteBuffer out = ByteBuffer.allocate(12 + len).order(ByteOrder.LITTLE_ENDIAN);
		out.putShort((short) key).putInt(arg1).putInt(arg2).putShort((short) len);
		return out.put(data == null ? new byte[0] : data).array();
	}

	/**
	 * assertArrayEquals passes for two nulls, so expecting null checks for a frame without
	 * payload.
	 */
	private void assertFrame(int index, int key, int arg1, int arg2, byte[] data) {
		Frame f = speaker.frames.get(index);
		assertEquals(key, f.key);
		assertEquals(arg1, f.arg1);
		assertEquals(arg2, f.arg2);
		assertArrayEquals(data, f.data);
	}

	@Test
	public void commandsReachTheSpeakerWhileEnabled() {
		client.setVolume(12);
		client.setMode(13);
		client.selectTrack(2);
		// sendBytes writes an already framed message, which the speaker records like any other.
		client.sendCommand(0x6001, 5, 6, new byte[] {1, 2});
		client.sendBytes(frame(0x6002, 7, 8, new byte[] {9}));

		assertEquals(5, speaker.frames.size());
		assertFrame(0, 0x5300, 1, 12, null);
		assertFrame(1, 0x5013, NONE, NONE, null);
		assertFrame(2, 0x5311, 2, NONE, null);
		assertFrame(3, 0x6001, 5, 6, new byte[] {1, 2});
		assertFrame(4, 0x6002, 7, 8, new byte[] {9});

		// While disabled, neither the play nor the raw bytes is recorded and the count stays 5;
		// the next play after re-enabling becomes frame 5.
		client.setEnabled(false);
		client.play();
		client.sendBytes(frame(0x6003, 0, 0, null));
		assertEquals(5, speaker.frames.size());
		client.setEnabled(true);
		client.play();
		assertFrame(5, 0x432C, NONE, NONE, null);
	}

	@Test
	public void framesInPiecesAndTogetherEachReachTheClientOnce() throws Exception {
		BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
		// Each read hands over one queued chunk, blocking until there is one; an interrupt ends
		// the link with -1. The chunks here are at most 24 bytes.
		IBluzIO io = new IBluzIO() {
			@Override
			public void write(byte[] buffer) {
			}

			@Override
			public int read(byte[] buffer) {
				try {
					byte[] chunk = chunks.take();
					System.arraycopy(chunk, 0, buffer, 0, chunk.length);
					return chunk.length;
				} catch (InterruptedException e) {
					return -1;
				}
			}
		};
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		BluzClient link = new BluzClient(io);
		// Records arg1 and the payload of each of the three frames built below.
		link.queryFeatures((id, arg1, arg2, data) -> got.add(arg1 + ":" + Arrays.toString(data)));

		byte[] split = frame(0x4102, 1, 0, new byte[] {4, 5, 6});
		// The first chunk holds the 12-byte header and 1 of 3 payload bytes, so the frame must
		// wait for the next chunk and arrive once, whole.
		chunks.add(Arrays.copyOfRange(split, 0, 13));
		chunks.add(Arrays.copyOfRange(split, 13, split.length));
		byte[] second = frame(0x4102, 2, 0, null);
		// copyOf pads the second frame to 24 bytes and the third is copied into bytes 12 to 23, so
		// one read brings two whole frames.
		byte[] both = Arrays.copyOf(second, 24);
		System.arraycopy(frame(0x4102, 3, 0, null), 0, both, 12, 12);
		chunks.add(both);

		await(() -> got.size() >= 3);
		// The extra wait lets a duplicate dispatch show up in the exact list compared next.
		Thread.sleep(50);
		// Frames without payload arrive with null data, hence "2:null".
		assertEquals(Arrays.asList("1:[4, 5, 6]", "2:null", "3:null"), got);
	}

	@Test
	public void playbackStatusCarriesTheModesPart() throws Exception {
		// Volume, repeat, track and play state are set once and must appear in every mode's
		// header; band and channel are for mode 13.
		client.setVolume(9);
		client.setRepeat(2);
		client.next();
		client.play();
		client.setBand(1);
		client.setChannel(875);
		// mode, then which of meta, ext, audio, channel, usb the status carries
		int[][] cases = {{1, 0}, {3, 2}, {4, 1}, {5, 4}, {13, 3}};
		// Indexed by mode, so 14 slots reach mode 13.
		Object[][] byMode = new Object[14][];
		for (int[] c : cases) {
			client.setMode(c[0]);
			// A fresh reference per mode, so await waits for this mode's status and not the last
			// one.
			AtomicReference<Object[]> reply = new AtomicReference<Object[]>();
			client.setPlaybackListener((header, meta, ext, audio, channel, usb) ->
					reply.set(new Object[] {header, meta, ext, audio, channel, usb}));
			Object[] status = byMode[c[0]] = await(reply);

			Header header = (Header) status[0];
			assertEquals(c[0], header.mode);
			assertEquals(1, header.state);
			assertEquals(9, header.volume);
			assertEquals(2, header.repeat);
			for (int part = 0; part < 5; part++) {
				// Exactly the part named in cases is non-null.
				assertEquals("mode " + c[0] + " part " + part, part == c[1], status[part + 1] != null);
			}
		}
		// next() moved from Intro to Blue Sky, index 1 of 3.
		BluzTypes.Metadata meta = (BluzTypes.Metadata) byMode[1][1];
		assertEquals("Blue Sky", meta.name);
		assertEquals(1, meta.index);
		assertEquals(3, meta.count);
		BluzTypes.ChannelInfo channel = (BluzTypes.ChannelInfo) byMode[13][4];
		assertEquals(1, channel.band);
		assertEquals(875, channel.channel);
		BluzTypes.UsbInfo usb = (BluzTypes.UsbInfo) byMode[5][5];
		assertEquals(1, usb.index);
		assertEquals(3, usb.count);
	}

	@Test
	public void listsArriveWithTheirEntries() throws Exception {
		// The only device, so it is entry 0 of the device list below.
		speaker.addDevice(new byte[] {1, 2, 3, 4, 5, 6}, "Kitchen");

		AtomicReference<ArrayList<FolderEntry>> folders = new AtomicReference<ArrayList<FolderEntry>>();
		client.setFolderListener(folders::set);
		assertEquals("Podcasts", await(folders).get(1).name);
		assertEquals(2, folders.get().size());
		assertEquals(1, folders.get().get(1).index);

		AtomicReference<ArrayList<FolderEntry>> queried = new AtomicReference<ArrayList<FolderEntry>>();
		client.queryFolder(queried::set);
		assertEquals("Music", await(queried).get(0).name);
		// queryFolder's request, the last frame recorded, carries -1 as arg1.
		assertEquals(-1, speaker.frames.get(speaker.frames.size() - 1).arg1);

		AtomicReference<ArrayList<FileEntry>> files = new AtomicReference<ArrayList<FileEntry>>();
		// The file list mirrors the speaker's three tracks, Coda last.
		client.setFileListener(files::set);
		assertEquals("Coda", await(files).get(2).name);
		assertEquals(3, files.get().size());

		AtomicReference<ArrayList<PlayListEntry>> playlist = new AtomicReference<ArrayList<PlayListEntry>>();
		client.setPlaylistListener(playlist::set);
		assertEquals("Intro", await(playlist).get(0).name);
		assertEquals(3, playlist.get().size());

		AtomicReference<ArrayList<DeviceEntry>> devices = new AtomicReference<ArrayList<DeviceEntry>>();
		client.setDeviceListener(devices::set);
		assertEquals("Kitchen", await(devices).get(0).name);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, devices.get().get(0).address);
	}

	@Test
	public void playlistAndDeviceRepliesKeepOnlyWholeEntries() throws Exception {
		// A speaker with no tracks or devices yields empty lists, not null, which await needs.
		BluzClient bare = new BluzClient(new StandInSpeaker());
		AtomicReference<ArrayList<PlayListEntry>> noTracks = new AtomicReference<ArrayList<PlayListEntry>>();
		bare.setPlaylistListener(noTracks::set);
		assertTrue(await(noTracks).isEmpty());
		AtomicReference<ArrayList<DeviceEntry>> noDevices = new AtomicReference<ArrayList<DeviceEntry>>();
		bare.setDeviceListener(noDevices::set);
		assertTrue(await(noDevices).isEmpty());

		// the stand-in sends these back unchanged, ahead of the replies to the requests
		byte[] entry = new PlayListEntry(7, "Night").toBytes();
		// 39 bytes: one 34-byte entry plus 5 spare bytes, which must not make a second entry.
		client.sendCommand(0x4130, 1, 0, Arrays.copyOf(entry, entry.length + 5));
		// The 6 address bytes then zeros up to 41 bytes, 38 + 3: one whole DeviceEntry with an
		// empty name.
		client.sendCommand(0x4120, 1, 0, Arrays.copyOf(new byte[] {1, 2, 3, 4, 5, 6}, DeviceEntry.size() + 3));
		AtomicReference<ArrayList<PlayListEntry>> playlist = new AtomicReference<ArrayList<PlayListEntry>>();
		client.setPlaylistListener(playlist::set);
		AtomicReference<ArrayList<DeviceEntry>> devices = new AtomicReference<ArrayList<DeviceEntry>>();
		client.setDeviceListener(devices::set);
		// The echoes come ahead of the real replies, so each listener's first list is the one
		// built above.
		assertEquals(1, await(playlist).size());
		assertEquals("Night", playlist.get().get(0).name);
		assertEquals(1, await(devices).size());
		assertEquals(6, devices.get().get(0).address[5]);
	}

	@Test
	public void itemsCarryTheDurationOnlyOnceTheFeatureIsOn() throws Exception {
		AtomicReference<ArrayList<PlaylistItem>> plain = new AtomicReference<ArrayList<PlaylistItem>>();
		// With feature 0, the duration stays 0 even though Coda lasts 92000 ms.
		client.queryItems(0, 0, plain::set);
		assertEquals(3, await(plain).size());
		assertEquals("Coda", plain.get().get(2).name);
		assertEquals(0, plain.get().get(2).duration);

		// The features reply is awaited before the next query, so the feature is on by then.
		speaker.feature = 1;
		AtomicReference<Integer> feature = new AtomicReference<Integer>();
		client.queryFeatures((id, arg1, arg2, data) -> feature.set(arg1));
		assertEquals(1, (int) await(feature));

		AtomicReference<ArrayList<PlaylistItem>> timed = new AtomicReference<ArrayList<PlaylistItem>>();
		client.queryItems(0, 0, timed::set);
		assertEquals(3, await(timed).size());
		assertEquals("Coda", timed.get().get(2).name);
		// Durations now match the ms given in setUp.
		assertEquals(92000, timed.get().get(2).duration);
		assertEquals(185000, timed.get().get(1).duration);
	}

	@Test
	public void singleRepliesCarryTheSpeakersState() throws Exception {
		// Track 2 of 3 and playing, so the status reads index 2, count 3, state 1.
		client.selectTrack(2);
		client.play();
		AtomicReference<StatusInfo> status = new AtomicReference<StatusInfo>();
		client.setStatusListener(status::set);
		assertEquals(2, await(status).index);
		assertEquals(3, status.get().count);
		assertEquals(1, status.get().state);

		AtomicReference<TrackInfo> track = new AtomicReference<TrackInfo>();
		client.setTrackInfoListener(track::set);
		assertEquals("Coda", await(track).name);
		assertEquals(2, track.get().index);

		// The written bytes come back unchanged to the data listener.
		client.writeBuffer(new byte[] {10, 20, 30});
		AtomicReference<byte[]> data = new AtomicReference<byte[]>();
		client.setDataListener((arg, bytes) -> data.set(bytes));
		assertArrayEquals(new byte[] {10, 20, 30}, await(data));
	}

	@Test
	public void unknownRepliesReachTheCustomListeners() throws Exception {
		AtomicReference<int[]> command = new AtomicReference<int[]>();
		AtomicReference<CustomData> custom = new AtomicReference<CustomData>();
		// data[0] needs the payload kept; one reply reaches both custom listeners with the same
		// fields.
		client.setCustomListener((id, arg1, arg2, data) -> command.set(new int[] {id, arg1, arg2, data[0]}));
		client.setCustomDataListener(custom::set);
		client.sendCommand(0x4777, 3, 4, new byte[] {5});

		assertArrayEquals(new int[] {0x4777, 3, 4, 5}, await(command));
		assertEquals(0x4777, await(custom).what);
		assertEquals(3, custom.get().arg1);
		assertEquals(4, custom.get().arg2);
		assertArrayEquals(new byte[] {5}, custom.get().data);
	}

	@Test
	public void sentRecordsPutTheirBytesInTheFrame() {
		// true becomes arg2 1, false 0; a null entry sends no payload.
		client.setPlayListEntry(3, true, new PlayListEntry(7, "Night"));
		client.setPlayListEntry(0, false, null);
		client.setItem(new StatusInfo(2, 9, 1));
		client.setDeviceInfo(new BluzTypes.DeviceInfo("Den"));
		client.setDaeParam(new BluzTypes.DaeParam(2, new byte[] {-3, 0, 1, 2, 3}));
		client.setParam(new BluzTypes.Param(42));

		byte[] entry = speaker.frames.get(0).data;
		assertFrame(0, 0x5330, 3, 1, entry);
		assertEquals(34, entry.length);
		assertEquals(7, entry[0]);
		// Byte 1 is the high byte of index 7, bytes 2 to 6 hold the name, and byte 7 starts the
		// zero padding.
		assertEquals("Night", new String(entry, 2, 5));
		assertEquals(0, entry[7]);
		assertFrame(1, 0x5330, 0, 0, null);
		assertFrame(2, 0x5332, 0, 0, new byte[] {2, 0, 9, 0, 1});
		byte[] info = speaker.frames.get(3).data;
		assertFrame(3, 0x5300, 0, NONE, info);
		assertEquals(32, info.length);
		assertEquals("Den", new String(info, 0, 3));
		assertEquals(0, info[3]);
		// Eq 2 first, then the five gains in order.
		assertFrame(4, 0x5300, 4, 0, new byte[] {2, -3, 0, 1, 2, 3});
		// Param's value goes in arg2, with no payload.
		assertFrame(5, 0x5300, 3, 42, null);
	}
}
