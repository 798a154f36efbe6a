/*
 * Exercises the Merge tab: a patch file is written into a zero-filled 0x300-byte firmware at a hex
 * address typed into an editable combo box, and the result is read back from disk. Setup fills the
 * firmware field before each test, patch fills the patch field, and merge picks the address and
 * clicks the button. Dialog texts end up in TestHilfe.meldungen because TestHilfe answers each
 * message box.
 */
package AlsaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareMergeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JTabbedPane tabs;
	private JPanel panel;
	private File firmware;

	@Before
	public void starte() throws Exception {
		firmware = tmp.newFile("handy.cla");
		Files.write(firmware.toPath(), new byte[0x300]);
		tabs = TestHilfe.starte(null);
		panel = (JPanel) tabs.getComponentAt(0);
		TestHilfe.finde(panel, JTextField.class, 0).setText(firmware.getPath());
	}

	@After
	public void aufraeumen() {
		TestHilfe.aufraeumen();
	}

	/**
	 * Builds the patch bytes from ints cast to byte, so values above 127, such as 0xFC, become
	 * negative bytes with the intended bit pattern.
	 */
	private File patch(String name, int... werte) throws Exception {
		byte[] bytes = new byte[werte.length];
		for (int i = 0; i < werte.length; i++)
			bytes[i] = (byte) werte[i];
		File f = tmp.newFile(name);
		Files.write(f.toPath(), bytes);
		TestHilfe.finde(panel, JTextField.class, 1).setText(f.getPath());
		return f;
	}

	private void merge(String adresse) throws Exception {
		JComboBox<?> box = TestHilfe.finde(panel, JComboBox.class, 0);
		// The address is set as an item rather than by index, because the box takes free text such
		// as 12G.
		EventQueue.invokeAndWait(() -> box.setSelectedItem(adresse));
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 2));
	}

	private byte[] bytes(int von, int anzahl) throws Exception {
		return Arrays.copyOfRange(Files.readAllBytes(firmware.toPath()), von, von + anzahl);
	}

	@Test
	public void mergeSchreibtAnHexAdresseAuchNachTabwechsel() throws Exception {
		File p = patch("logo.patch", 1, 2, 3);
		merge("100");
		assertArrayEquals(new byte[] {1, 2, 3}, bytes(0x100, 3));
		assertEquals("Ok, 3 Bytes geschrieben", TestHilfe.meldungen.get(0));

		// Visiting the ColorMerge tab must show the same firmware path, and after returning to
		// Merge a second merge must still work, this time with a 0x prefix.
		EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(2));
		assertEquals(firmware.getPath(), TestHilfe.finde((JPanel) tabs.getComponentAt(2), JTextField.class, 0).getText());
		EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(1));
		EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(0));
		merge("0x200");
		assertArrayEquals(new byte[] {1, 2, 3}, bytes(0x200, 3));
		assertEquals(2, TestHilfe.meldungen.size());

		List<String> cfg = Files.readAllLines(TestHilfe.CFG.toPath());
		// Both addresses are stored without the 0x prefix, next to the firmware and patch paths.
		assertTrue(cfg.containsAll(List.of("Adresse=100", "Adresse=200", "Firmware=" + firmware.getPath(), "Patch=" + p.getPath())));
	}

	@Test
	public void ungueltigeAdresseLaesstFirmwareUnveraendert() throws Exception {
		patch("logo.patch", 1, 2, 3);
		// 12G is not hex. 2FE is 766, and 766 plus 3 bytes runs past the 768-byte end. Both merges
		// must therefore fail without writing the firmware or creating the config.
		merge("12G");
		merge("2FE");
		assertEquals("Fehler: Ungültige Hexadresse", TestHilfe.meldungen.get(0));
		assertTrue(TestHilfe.meldungen.get(1).startsWith("Fehler: Adresse ungültig\nAdresse=766"));
		assertArrayEquals(new byte[0x300], Files.readAllBytes(firmware.toPath()));
		assertTrue(!TestHilfe.CFG.exists());
	}

	@Test
	public void aniMitPinkPatch() throws Exception {
		// The .ani ending triggers the pink patch: the byte after FC 0F turns from 0 into 3, and
		// the message names the patch.
		patch("bild.ani", 0xFC, 0x0F, 0x00, 0x00);
		merge("10");
		assertTrue(TestHilfe.meldungen.get(0).contains("PinkPatch"));
		assertArrayEquals(new byte[] {(byte) 0xFC, 0x0F, 0x03, 0x00}, bytes(0x10, 4));
	}
}
