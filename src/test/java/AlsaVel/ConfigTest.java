/*
 * Loads a config file into Config, reads its values back through the getters, writes it out with
 * SchreibeConfig and reloads it to compare. A second test loads a path that does not exist.
 */
package AlsaVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void ladenUndSchreiben() throws Exception {
		File datei = new File(tmp.getRoot(), "FirmwareToolz.cfg");
		// Mixes in a comment line, a blank line, a repeated address and an unknown key alongside
		// the five known path keys.
		Files.writeString(datei.toPath(), "// Kommentar=1\nAdresse=100\n\nAdresse=100\nAdresse=1A0\nUnbekannt=x\n"
				+ "Firmware=/fw/handy.cla\nPatch=/fw/logo.patch\nPatchordner=/fw/patches\nBilderordner=/fw/bilder\nSchema=/fw/s.xml\n");
		Config cfg = new Config(datei.getPath(), null);
		cfg.LadeConfig();
		assertTrue(cfg.fileOk());
		// The address list starts with an empty entry, followed by each distinct address in file
		// order: 100, 100, 1A0 yields "", 100, 1A0.
		assertEquals(List.of("", "100", "1A0"), cfg.getAdressen());
		assertEquals("/fw/handy.cla", cfg.getFirmware());
		assertEquals("/fw/logo.patch", cfg.getPatch());
		assertEquals("/fw/patches", cfg.getPatchordner());
		assertEquals("/fw/bilder", cfg.getBilderordner());
		assertEquals("/fw/s.xml", cfg.getSchema());

		// Round trip: what SchreibeConfig writes must load back to the same addresses and paths.
		cfg.SchreibeConfig();
		Config wieder = new Config(datei.getPath(), null);
		wieder.LadeConfig();
		assertEquals(cfg.getAdressen(), wieder.getAdressen());
		assertEquals(List.of(cfg.getFirmware(), cfg.getPatch(), cfg.getPatchordner(), cfg.getBilderordner(), cfg.getSchema()),
				List.of(wieder.getFirmware(), wieder.getPatch(), wieder.getPatchordner(), wieder.getBilderordner(), wieder.getSchema()));
	}

	@Test
	public void fehlendeDatei() {
		Config cfg = new Config(new File(tmp.getRoot(), "fehlt.cfg").getPath(), null);
		cfg.LadeConfig();
		// A missing file shows up through fileOk rather than an exception, and the address list
		// keeps only its empty first entry.
		assertFalse(cfg.fileOk());
		assertEquals(List.of(""), cfg.getAdressen());
	}
}
