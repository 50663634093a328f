/*
 * Builds a small OTA image in a temp file and checks how FirmwareReader parses its header and part
 * table. It also checks how the reader cuts each part into 512-byte packages, padding the last one
 * with zeros. Each test assigns the shared reader field, and tearDown closes it.
 */
package firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.actions.ibluz.ota.updater.UpdatePartConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareReaderTest {

	private FirmwareReader reader;

	@After
	public void tearDown() {
		// This runs after every test, so each test must set reader, or this line throws a
		// NullPointerException.
		reader.close();
	}

	/** Part 20 (512 bytes) at 64, then part 16 (1300 bytes) at 576, which ends the file. */
	private static File image(String magic) throws Exception {
		// The capacity is 1876, which equals part 16's offset plus its size, so that part ends
		// exactly at the end of the file.
		ByteBuffer out = ByteBuffer.allocate(576 + 1300).order(ByteOrder.LITTLE_ENDIAN);
		// With a three-character magic this header string is 12 bytes long, which puts "C001" at
		// offsets 8 to 11.
		out.put((magic + "1" + "0102" + "C001").getBytes(StandardCharsets.US_ASCII));
		out.put(new byte[] {0x20, 0x26, 0x08, 0x01, 2, 0, 0, 0, 0, 0, 0, 0});
		// The module number takes offsets 24 to 31, so the part table starts at offset 32.
		out.put("MOD12345".getBytes(StandardCharsets.US_ASCII));
		// Each part entry is 16 bytes: id, size, and offset as little-endian ints, then two
		// shorts. The two entries end at 64, where part 20's data begins.
		out.putInt(20).putInt(512).putInt(64).putShort((short) 0x1234).putShort((short) 0);
		out.putInt(16).putInt(1300).putInt(576).putShort((short) 0x5678).putShort((short) 0);
		// The absolute put fills the buffer without moving its position, and the byte at file
		// offset i is i % 251, so any byte read back points to its offset.
		for (int i = 64; i < out.capacity(); i++) {
			out.put(i, (byte) (i % 251));
		}
		File file = File.createTempFile("ota", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), out.array());
		return file;
	}

	private static UpdatePartConfig config() throws Exception {
		// Only part 16 is configured, yet the test below still expects part 20 to be listed and
		// readable.
		String xml = "<root><part id=\"16\" description=\"app\"><param size=\"4096\" backup=\"false\"/></part></root>";
		return new UpdatePartConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsThePartsAndServesTheirPackages() throws Exception {
		reader = new FirmwareReader(image("OTA").getPath(), config());

		assertEquals(2, reader.getParts().size());
		FirmwarePart voice = reader.getParts().get(0);
		FirmwarePart app = reader.getParts().get(1);
		assertEquals(20, voice.getId());
		assertEquals(512, voice.getSize());
		assertEquals(64, voice.getOffset());
		assertEquals(16, app.getId());
		assertEquals(1300, app.getSize());
		assertEquals(576, app.getOffset());
		assertEquals("C001", reader.getCaseVersion());
		assertEquals("MOD12345", reader.getModuleNum());
		assertTrue(reader.hasPart((byte) 16));
		assertFalse(reader.hasPart((byte) 5));
		// Part 16 needs ceil(1300 / 512) = 3 packages, and part 20's 512 bytes fit in exactly one.
		assertEquals(3, reader.getPartPackageCount((byte) 16));
		assertEquals(1, reader.getPartPackageCount((byte) 20));

		byte[] first = reader.readPackage((byte) 20, (short) 0);
		assertEquals(64 % 251, first[0]);
		// Package 2 of part 16 starts at 576 + 1024 = 1600 and holds the remaining 1300 - 1024 =
		// 276 bytes. Those are indices 0 to 275, and the last of them is file offset 1875.
		byte[] last = reader.readPackage((byte) 16, (short) 2);
		assertEquals(512, last.length);
		assertEquals((byte) ((576 + 1024) % 251), last[0]);
		assertEquals((byte) ((576 + 1299) % 251), last[275]);
		// The 236 bytes after the data are zeros, so a short final package is padded to the full
		// 512.
		assertArrayEquals(new byte[512 - 276], Arrays.copyOfRange(last, 276, 512));
	}

	@Test
	public void anImageWithoutTheMagicHasNoParts() throws Exception {
		// The image is built the same way but starts with "BIN", so the reader finds no parts at
		// all.
		reader = new FirmwareReader(image("BIN").getPath(), config());

		assertTrue(reader.getParts().isEmpty());
		assertFalse(reader.hasPart((byte) 16));
		assertEquals(0, reader.getPartPackageCount((byte) 16));
	}
}
