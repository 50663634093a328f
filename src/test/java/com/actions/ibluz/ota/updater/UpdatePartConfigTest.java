/*
 * Checks that UpdatePartConfig reads an XML table of update parts, from a stream or from a file,
 * and answers questions about those parts. The tests show several rules. A file fits a part only
 * if its size is below the part's size and its extension is one the part lists, with case ignored.
 * Unknown ids give 0, true, or null by default. Id 3 is left out of the valid ids. A part with no
 * param element makes the constructor throw.
 */
package com.actions.ibluz.ota.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatePartConfigTest {

	/**
	 * There are four parts: id 3 is described as "alias", id 21 has a param but no sub entries,
	 * and only id 20 sets backup to true.
	 */
	static final String XML = "<root>"
			+ "<part id=\"3\" description=\"alias\"><param size=\"100\" backup=\"false\"/><sub name=\"a.bin\"/></part>"
			+ "<part id=\"16\" description=\"app\"><param size=\"4096\" backup=\"false\"/>"
			+ "<sub name=\"app.bin\"/><sub name=\"app.cfg\"/></part>"
			+ "<part id=\"20\" description=\"voice\"><param size=\"8192\" backup=\"true\"/><sub name=\"tone.mp3\"/></part>"
			+ "<part id=\"21\" description=\"empty\"><param size=\"512\" backup=\"false\"/></part>"
			+ "</root>";

	static UpdatePartConfig fromStream(String xml) throws Exception {
		return new UpdatePartConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void answersFromTheXmlStream() throws Exception {
		UpdatePartConfig config = fromStream(XML);

		// The upper-case name is accepted, so names are compared without case, and 4095 is one
		// byte under the part's 4096.
		assertTrue(config.isValidFilePart(16, 4095, "APP.BIN"));
		assertFalse("size must stay below the part's", config.isValidFilePart(16, 4096, "app.bin"));
		// mp3 is listed only under part 20, so extensions are checked per part, not against the
		// whole table.
		assertFalse("extension not listed", config.isValidFilePart(16, 10, "app.mp3"));
		// Part 3 is in the XML and a.bin fits its 100 bytes, yet it is rejected, in line with id 3
		// being absent from getValidPartIds.
		assertFalse("alias id", config.isValidFilePart(3, 10, "a.bin"));
		assertFalse("unlisted id", config.isValidFilePart(99, 10, "app.bin"));

		assertEquals(8192, config.getPartMaxSize(20));
		assertEquals(0, config.getPartMaxSize(99));
		assertTrue(config.getPartNeedBackUp(20));
		assertFalse(config.getPartNeedBackUp(16));
		// An unknown id defaults to needing a backup, while its maximum size defaults to 0.
		assertTrue(config.getPartNeedBackUp(99));

		assertEquals(Arrays.asList("app.bin", "app.cfg"), config.getPartFileNames(16));
		assertEquals(Collections.emptyList(), config.getPartFileNames(21));
		// The list is copied and sorted because the order of the file types is not asserted.
		List<String> types = new ArrayList<String>(config.getAllValidFileTypes());
		Collections.sort(types);
		assertEquals(Arrays.asList("bin", "cfg", "mp3"), types);
		assertEquals("voice", config.getPartDescriptionById(20));
		assertNull(config.getPartDescriptionById(99));
		// The ids come back in document order, without 3.
		assertEquals(Arrays.asList(16, 20, 21), config.getValidPartIds());
	}

	@Test
	public void readsTheSameTableFromAFile() throws Exception {
		File file = File.createTempFile("parts", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));

		UpdatePartConfig config = new UpdatePartConfig(file);
		assertEquals(Arrays.asList(16, 20, 21), config.getValidPartIds());
		assertEquals(4096, config.getPartMaxSize(16));
	}

	/**
	 * Any Exception type passes this test.
	 */
	@Test(expected = Exception.class)
	public void refusesAPartWithoutParam() throws Exception {
		fromStream("<root><part id=\"16\" description=\"app\"/></root>");
	}
}
