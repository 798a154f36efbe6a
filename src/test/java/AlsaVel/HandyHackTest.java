/*
 * Tests the fourth tab, which talks AT commands to a phone over a serial port: socat runs
 * stubs/Handy.java behind a pseudo terminal linked at the path given by the
 * gnu.io.rxtx.SerialPorts property. Each test starts the phone with signal 17 and creates
 * TestHilfe.DLL so that the tab is built. After each button click it reads the console text.
 */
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
		handy("17");
		TestHilfe.DLL.createNewFile();
		panel = (JPanel) TestHilfe.starte(null).getComponentAt(3);
	}

	/** Starts the stand-in phone with the given signal, after stopping one that runs. */
	private void handy(String empfang) throws Exception {
		aus();
		// Runs the phone source directly with the java launcher of the running JVM, from the
		// directory given in the projectDir property.
		String handy = System.getProperty("java.home") + "/bin/java " + System.getProperty("projectDir") + "/stubs/Handy.java " + empfang;
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "EXEC:" + handy).inheritIO().start();
		// Waits up to 100 times 100 ms, about ten seconds, for socat to create the link before the
		// test goes on.
		for (int i = 0; i < 100 && !PORT.exists(); i++)
			Thread.sleep(100);
	}

	private void aus() throws Exception {
		if (socat != null) {
			socat.destroy();
			// waitFor blocks until the old socat has ended, so two phones never run at once.
			socat.waitFor();
		}
	}

	@After
	public void aufraeumen() throws Exception {
		TestHilfe.aufraeumen();
		aus();
	}

	private String klick(int knopf) throws Exception {
		TestHilfe.klick(TestHilfe.finde(panel, JButton.class, knopf));
		return TestHilfe.finde(panel, JTextArea.class, 0).getText();
	}

	@Test
	public void infos() throws Exception {
		String konsole = klick(0);
		// Signal 17 is expected as 75.0 %. The phone clock starts at 00/01/01,00:00:00, so only
		// the seconds can vary.
		assertTrue(konsole, konsole.startsWith("Handy: Handy-Attrappe\nVersion: V1.0\nBetreiber: Testnetz\n"
				+ "IMEI: 490154203237518\nEmpfang: 75.0 %\nDaum / Uhrzeit: 00/01/01,00:00:"));
	}

	@Test
	public void empfangHoechstensHundertProzent() throws Exception {
		handy("31");
		// Signal 31 shows 100.0 %, while 99, the unknown value, shows nicht möglich.
		assertTrue(klick(0).contains("\nEmpfang: 100.0 %\n"));
		handy("99");
		assertTrue(klick(0).contains("\nEmpfang: nicht möglich\n"));
	}

	@Test
	public void ohneHandyKeinErfolg() throws Exception {
		// With the phone stopped, the labels are still printed, but synchronisation must not
		// report success.
		aus();
		String konsole = klick(0);
		assertTrue(konsole, konsole.startsWith("Handy: "));
		assertTrue(konsole, konsole.contains("\nDaum / Uhrzeit: "));
		konsole = klick(1);
		assertTrue(konsole, konsole.contains("\nSynchronisation: "));
		assertTrue(konsole, !konsole.contains("erfolgreich"));
	}

	@Test
	public void syncZeit() throws Exception {
		String konsole = klick(1);
		assertTrue(konsole, konsole.contains("Uhrzeit Handy: 00/01/01,00:00:"));
		assertTrue(konsole, konsole.endsWith("Synchronisation: erfolgreich\n"));

		konsole = klick(1);
		// After the first sync, the phone time is cut from the console and must lie within 30
		// seconds of the computer's clock.
		String handy = konsole.split("Uhrzeit Handy: ")[1].substring(0, 17);
		LocalDateTime zeit = LocalDateTime.parse(handy, DateTimeFormatter.ofPattern("yy/MM/dd,HH:mm:ss"));
		assertTrue(konsole, Math.abs(Duration.between(zeit, LocalDateTime.now()).getSeconds()) < 30);
	}
}
