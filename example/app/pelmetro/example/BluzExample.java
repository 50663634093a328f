package app.pelmetro.example;

import app.pelmetro.client.BluzClient;
import app.pelmetro.client.BluzTypes;
import app.pelmetro.speaker.StandInSpeaker;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import firmware.FirmwarePart;
import firmware.FirmwareReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A caller of the library: drives the stand-in speaker through BluzClient, then checks and reads
 * an OTA image. Run it with: mvn -q test -Dtest=BluzExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluzExample {

	@Test
	public void run() throws Exception {
		StandInSpeaker speaker = new StandInSpeaker();
		speaker.addTrack("Morning", 201000);
		speaker.addTrack("Harbour Lights", 245000);
		speaker.folders.add("Music");
		speaker.folders.add("Audiobooks");

		BluzClient client = new BluzClient(speaker);
		client.setVolume(14);
		client.setMode(1);
		client.selectTrack(1);
		client.play();

		// Set by each listener and polled by waitFor.
		AtomicBoolean done = new AtomicBoolean();
		client.setPlaybackListener((header, meta, ext, audio, channel, usb) -> {
			// Mode 1 is the mode whose status carries meta, so meta is non-null here; index is
			// zero-based, so track 1 of two prints as 2 of 2.
			System.out.println("status: mode " + header.mode + ", volume " + header.volume
					+ (header.state == 1 ? ", playing " : ", paused ") + meta.name
					+ " (" + (meta.index + 1) + " of " + meta.count + ")");
			done.set(true);
		});
		waitFor(done);

		// Cleared before each new listener; left true, waitFor would return at once and that
		// listener's output could be missed.
		done.set(false);
		client.setFolderListener(folders -> {
			for (BluzTypes.FolderEntry folder : folders) {
				System.out.println("folder " + folder.index + ": " + folder.name);
			}
			done.set(true);
		});
		waitFor(done);

		done.set(false);
		client.queryItems(0, 0, items -> {
			for (BluzTypes.PlaylistItem item : items) {
				System.out.println("item " + item.index + ": " + item.name);
			}
			done.set(true);
		});
		waitFor(done);

		UpdatePartConfig config = new UpdatePartConfig(new File("example/partition.xml"));
		System.out.println("valid part ids: " + config.getValidPartIds());
		System.out.println("app.bin of 40000 bytes valid for part 16: "
				+ config.isValidFilePart(16, 40000, "app.bin"));
		System.out.println("app.bin of 40000 bytes valid for part 17: "
				+ config.isValidFilePart(17, 40000, "app.bin"));

		FirmwareReader reader = new FirmwareReader(writeImage().getPath(), config);
		System.out.println("image case " + reader.getCaseVersion() + ", module " + reader.getModuleNum());
		for (FirmwarePart part : reader.getParts()) {
			System.out.println("part " + part.getId() + " (" + config.getPartDescriptionById(part.getId())
					+ "): " + part.getSize() + " bytes at " + part.getOffset() + ", "
					+ reader.getPartPackageCount(part.getId()) + " packages");
		}
		reader.close();
	}

	private static void waitFor(AtomicBoolean done) throws InterruptedException {
		// At most 300 rounds of about 10 ms, roughly three seconds; unlike the test's await, a
		// reply that never comes is not reported and the example goes on.
		for (int i = 0; i < 300 && !done.get(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** An OTA image with part 16 (1300 bytes) and part 17 (600 bytes); numbers little-endian. */
	private static File writeImage() throws Exception {
		File file = File.createTempFile("example", ".ota");
		file.deleteOnExit();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// Writes a 64-byte header: 12 text bytes, 12 bytes, 8 text bytes, then two 16-byte
			// part entries.
			out.write("OTA1SDK2CS01".getBytes("GB2312"));
			out.write(new byte[] {0x20, 0x26, 0x12, 0x12, 2, 0, 0, 0, 0, 0, 0, 0});
			out.write("SPKR0001".getBytes("GB2312"));
			out.write(new byte[] {16, 0, 0, 0, 0x14, 5, 0, 0, 64, 0, 0, 0, 0, 0, 0, 0});
			out.write(new byte[] {17, 0, 0, 0, 0x58, 2, 0, 0, 0x54, 5, 0, 0, 0, 0, 0, 0});
			// Grows the file to the 64-byte header plus 1300 and 600 bytes for the two parts'
			// data.
			out.setLength(64 + 1300 + 600);
		}
		return file;
	}
}
