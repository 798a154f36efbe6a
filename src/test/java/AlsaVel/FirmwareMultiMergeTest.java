/*
 * Tests the MultiMerge tab, which merges every patch in a folder into the firmware. Files whose
 * name without its extension is a hex address are written at that address, and .smp files carry
 * XML change lists with offset, from and to hex strings. The folder comes from the file chooser,
 * which TestHilfe answers with TestHilfe.datei. A count field shows how many files qualify before
 * the merge button runs.
 */
package AlsaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareMultiMergeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void aufraeumen() {
		TestHilfe.aufraeumen();
	}

	@Test
	public void allePatchesDesOrdnersWerdenGemerged() throws Exception {
		File firmware = tmp.newFile("handy.cla");
		Files.write(firmware.toPath(), new byte[0x500]);
		File ordner = tmp.newFolder("patches");
		Files.write(new File(ordner, "100.patch").toPath(), new byte[] {1, 2});
		Files.write(new File(ordner, "200.ani").toPath(), new byte[] {(byte) 0xFC, 0x0F, 0x00});
		// The .patch, .ani and .orig endings all count when the name is hex. The .txt file and the
		// non-hex logo.patch are skipped, which gives the count of 4 checked below.
		Files.write(new File(ordner, "3A0.orig").toPath(), new byte[] {7});
		Files.writeString(new File(ordner, "resman.smp").toPath(),
				"<root><patchdata><changes><change offset=\"0x400\" from=\"0000\" to=\"BEEF\"/></changes></patchdata></root>");
		Files.writeString(new File(ordner, "liesmich.txt").toPath(), "kein Patch");
		Files.writeString(new File(ordner, "logo.patch").toPath(), "kein Hexname");

		JTabbedPane tabs = TestHilfe.starte(null);
		JPanel panel = (JPanel) tabs.getComponentAt(1);
		TestHilfe.finde(panel, JTextField.class, 0).setText(firmware.getPath());
		TestHilfe.datei = ordner;
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 2));
		assertEquals(ordner.getPath(), TestHilfe.finde(panel, JTextField.class, 1).getText());
		assertEquals("4", TestHilfe.finde(panel, JTextField.class, 2).getText());

		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 3));
		byte[] fw = Files.readAllBytes(firmware.toPath());
		assertArrayEquals(new byte[] {1, 2}, Arrays.copyOfRange(fw, 0x100, 0x102));
		// The .ani file gets the pink patch here too, its third byte changing from 00 to 03.
		assertArrayEquals(new byte[] {(byte) 0xFC, 0x0F, 0x03}, Arrays.copyOfRange(fw, 0x200, 0x203));
		assertEquals(7, fw[0x3A0]);
		// The change entry replaces the two bytes at 0x400 with its to value BEEF.
		assertArrayEquals(new byte[] {(byte) 0xBE, (byte) 0xEF}, Arrays.copyOfRange(fw, 0x400, 0x402));
		assertEquals("4 von 4 Patches wurden erfolgreich gemerged", TestHilfe.meldungen.get(TestHilfe.meldungen.size() - 1));
		assertTrue(Files.readAllLines(TestHilfe.CFG.toPath()).containsAll(List.of("Firmware=" + firmware.getPath(), "Patchordner=" + ordner.getPath())));
	}

	@Test
	public void patchesUeberDasFirmwareEndeWerdenAbgewiesen() throws Exception {
		File firmware = tmp.newFile("handy.cla");
		Files.write(firmware.toPath(), new byte[0x10]);
		File ordner = tmp.newFolder("patches");
		// F.patch starts at 0xF with 2 bytes and ends at 0x11, one past the 0x10-byte firmware.
		// lang.smp writes 3 bytes from 0x0E, also ending one past. ungerade.smp has an odd number
		// of digits and yields the hex address error instead.
		Files.write(new File(ordner, "F.patch").toPath(), new byte[] {1, 2});
		Files.writeString(new File(ordner, "lang.smp").toPath(),
				"<root><patchdata><changes><change offset=\"0x0E\" from=\"000000\" to=\"ABCDEF\"/></changes></patchdata></root>");
		Files.writeString(new File(ordner, "ungerade.smp").toPath(),
				"<root><patchdata><changes><change offset=\"0\" from=\"000\" to=\"ABC\"/></changes></patchdata></root>");

		JPanel panel = (JPanel) TestHilfe.starte(null).getComponentAt(1);
		TestHilfe.finde(panel, JTextField.class, 0).setText(firmware.getPath());
		TestHilfe.datei = ordner;
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 2));
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 3));
		// No byte changes because every patch fails, yet all three still count as attempts in the
		// closing message.
		assertArrayEquals(new byte[0x10], Files.readAllBytes(firmware.toPath()));
		assertEquals(2, TestHilfe.meldungen.stream().filter(m -> m.startsWith("Fehler: Adresse ungültig")).count());
		assertTrue(TestHilfe.meldungen.contains("Fehler: Ungültige Hexadresse"));
		assertEquals("0 von 3 Patches wurden erfolgreich gemerged", TestHilfe.meldungen.get(TestHilfe.meldungen.size() - 1));
	}
}
