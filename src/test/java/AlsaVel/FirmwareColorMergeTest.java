/*
 * Drives the ColorMerge tab, the third tab. One test merges image files named in an XML scheme
 * into a firmware file at the addresses the scheme gives, with the pink patch switched off and
 * then on through a combo box. The other test covers the colour picker, which turns a chosen
 * colour into two hex codes. Clicks and dialog answers go through TestHilfe, which answers the
 * colour chooser with TestHilfe.farbe.
 */
package AlsaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareColorMergeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JPanel panel;

	@Before
	public void starte() throws Exception {
		panel = (JPanel) TestHilfe.starte(null).getComponentAt(2);
	}

	@After
	public void aufraeumen() {
		TestHilfe.aufraeumen();
	}

	/**
	 * Selects the pink patch option by index on the event thread, clicks the merge button and
	 * returns the whole console text, so callers can check the log of that run.
	 */
	private String merge(int pinkpatch) throws Exception {
		JComboBox<?> optionen = TestHilfe.finde(panel, JComboBox.class, 1);
		EventQueue.invokeAndWait(() -> optionen.setSelectedIndex(pinkpatch));
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 3));
		return TestHilfe.finde(panel, JTextArea.class, 0).getText();
	}

	@Test
	public void schemaBilderWerdenGemerged() throws Exception {
		File firmware = tmp.newFile("handy.cla");
		Files.write(firmware.toPath(), new byte[0x40]);
		File bilder = tmp.newFolder("bilder");
		Files.write(new File(bilder, "akku.ani").toPath(), new byte[] {(byte) 0xFC, 0x0F, 0x00});
		Files.write(new File(bilder, "hintergrund.bin").toPath(), new byte[] {(byte) 0xFC, 0x0F, 0x00});
		File schema = tmp.newFile("schema.xml");
		// Four entries. 0x10 and 20 show that addresses are accepted with or without the prefix,
		// and fehlt.bin is not in the folder. At 3E, which is 62, the 3-byte file would run past
		// the 64-byte firmware, so two files merge and two are counted as not found.
		Files.writeString(schema.toPath(), "<root><scheme><group>"
				+ "<file adresse=\"0x10\" file=\"akku.ani\"/><file adresse=\"20\" file=\"hintergrund.bin\"/>"
				+ "<file adresse=\"30\" file=\"fehlt.bin\"/><file adresse=\"3E\" file=\"akku.ani\"/></group></scheme></root>");
		TestHilfe.finde(panel, JTextField.class, 0).setText(firmware.getPath());
		TestHilfe.finde(panel, JTextField.class, 1).setText(bilder.getPath());
		TestHilfe.finde(panel, JTextField.class, 2).setText(schema.getPath());

		String konsole = merge(0);
		assertTrue(konsole, konsole.contains("PinkPatch für alle Files deaktiviert"));
		assertTrue(konsole, konsole.contains("Adresse ungültig (62), Dateigrösse=64 Datei=akku.ani"));
		assertTrue(konsole, konsole.endsWith("gemerged=2 , nicht gefunden=2"));
		byte[] fw = Files.readAllBytes(firmware.toPath());
		assertArrayEquals(new byte[] {(byte) 0xFC, 0x0F, 0x00}, Arrays.copyOfRange(fw, 0x10, 0x13));
		assertArrayEquals(new byte[] {(byte) 0xFC, 0x0F, 0x00}, Arrays.copyOfRange(fw, 0x20, 0x23));

		konsole = merge(1);
		assertTrue(konsole, konsole.contains("PinkPatch für alle Files aktiviert"));
		fw = Files.readAllBytes(firmware.toPath());
		// With the pink patch on, the third byte of the .ani file at 0x10 becomes 3, as in the
		// Merge tab, while the .bin file at 0x20 keeps 0.
		assertEquals(3, fw[0x12]);
		assertEquals(0, fw[0x22]);
		// A merge also stores the firmware, image folder and scheme paths in the config file.
		assertTrue(Files.readAllLines(TestHilfe.CFG.toPath()).containsAll(List.of("Firmware=" + firmware.getPath(),
				"Bilderordner=" + bilder.getPath(), "Schema=" + schema.getPath())));
	}

	@Test
	public void farbcode18Bit() throws Exception {
		// The colour 255, 128, 64 is expected as FE0400 in the RGB field and as 04FE00 in the GRB
		// field, where the first two bytes are swapped; the GRB code also lands on the clipboard.
		TestHilfe.farbe = new Color(255, 128, 64);
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, 4));
		JTextField rgb = TestHilfe.finde(panel, JTextField.class, 3);
		JTextField grb = TestHilfe.finde(panel, JTextField.class, 4);
		assertEquals("FE0400", rgb.getText());
		assertEquals("04FE00", grb.getText());
		assertEquals("04FE00", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		// A middle-button click on a code field sets its background to the colour the code stands
		// for. Red 255 comes back as 252, so the code holds fewer bits than the chosen colour.
		TestHilfe.klick(rgb, MouseEvent.BUTTON2);
		TestHilfe.klick(grb, MouseEvent.BUTTON2);
		assertEquals(new Color(252, 128, 64), rgb.getBackground());
		assertEquals(new Color(252, 128, 64), grb.getBackground());
	}
}
