package AlsaVel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Handy tab against the stand-in phone stubs/Handy.java, shown as a serial port by socat. */
public class HandyHackTest {

	private static final File PORT = new File(System.getProperty("gnu.io.rxtx.SerialPorts"));

	private Process socat;
	private JPanel panel;

	@Before
	public void starte() throws Exception {
		String handy = System.getProperty("java.home") + "/bin/java " + System.getProperty("projectDir") + "/stubs/Handy.java";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "EXEC:" + handy).inheritIO().start();
		for (int i = 0; i < 100 && !PORT.exists(); i++)
			Thread.sleep(100);
		TestHilfe.DLL.createNewFile();
		panel = (JPanel) TestHilfe.starte(null).getComponentAt(3);
	}

	@After
	public void aufraeumen() throws Exception {
		TestHilfe.aufraeumen();
		socat.destroy();
		socat.waitFor();
	}

	private String klick(int knopf) throws Exception {
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, knopf));
		return TestHilfe.finde(panel, JTextArea.class, 0).getText();
	}

	@Test
	public void infos() throws Exception {
		String konsole = klick(0);
		assertTrue(konsole, konsole.startsWith("Handy: Handy-Attrappe\nVersion: V1.0\nBetreiber: Testnetz\n"
				+ "IMEI: 490154203237518\nEmpfang: 75.0 %\nDaum / Uhrzeit: 00/01/01,00:00:"));
	}

	@Test
	public void syncZeit() throws Exception {
		String konsole = klick(1);
		assertTrue(konsole, konsole.contains("Uhrzeit Handy: 00/01/01,00:00:"));
		assertTrue(konsole, konsole.endsWith("Synchronisation: erfolgreich\n"));

		konsole = klick(1);
		String handy = konsole.split("Uhrzeit Handy: ")[1].substring(0, 17);
		LocalDateTime zeit = LocalDateTime.parse(handy, DateTimeFormatter.ofPattern("yy/MM/dd,HH:mm:ss"));
		assertTrue(konsole, Math.abs(Duration.between(zeit, LocalDateTime.now()).getSeconds()) < 30);
	}
}
