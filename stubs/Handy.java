/*
 * Stand-in phone for the Handy tab (a plain replacement for the real device, not part of the
 * program). It reads AT commands on standard input and answers on standard output; socat shows
 * it to the program as a serial port:
 *   socat pty,raw,echo=0,link=<path> EXEC:"java stubs/Handy.java [Empfang]"
 * Like a phone it echoes each command, then answers, then "OK". It keeps a clock of its own,
 * starting at 00/01/01,00:00:00, that AT+CCLK="yy/MM/dd,HH:mm:ss+zz" sets. AT+CSQ reports the
 * signal given as argument (0 to 31, 99 unknown), 17 without one.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Handy {

	private static final DateTimeFormatter UHR = DateTimeFormatter.ofPattern("yy/MM/dd,HH:mm:ss");

	/* Abstand der eigenen Uhr zur Uhr des Rechners */
	private static Duration uhrAbstand = Duration.between(LocalDateTime.now(), LocalDateTime.of(2000, 1, 1, 0, 0, 0));

	private static String empfang = "17";

	public static void main(String[] args) throws IOException {
		if (args.length > 0)
			empfang = args[0];
		OutputStream out = System.out;
		StringBuilder zeile = new StringBuilder();
		int c;
		while ((c = System.in.read()) != -1) {
			if (c != '\r' && c != '\n') {
				zeile.append((char) c);
				continue;
			}
			if (zeile.length() == 0)
				continue;
			String befehl = zeile.toString();
			zeile.setLength(0);
			String antwort = antworte(befehl.trim());
			out.write((befehl + "\r\n" + (antwort == null ? "ERROR" : antwort + "\r\nOK") + "\r\n").getBytes());
			out.flush();
		}
	}

	/** Answer text before "OK", "" when the command only answers "OK", null for an unknown one. */
	static String antworte(String befehl) {
		String b = befehl.toLowerCase();
		if (b.equals("at+gmm"))
			return "Handy-Attrappe";
		if (b.equals("at+gmr"))
			return "V1.0";
		if (b.equals("at+cops?"))
			return "+COPS: 0,0,\"Testnetz\"";
		if (b.equals("at+gsn"))
			return "490154203237518";
		if (b.equals("at+csq"))
			return "+CSQ: " + empfang + ",99";
		if (b.equals("at+cclk?"))
			return "+CCLK: \"" + LocalDateTime.now().plus(uhrAbstand).format(UHR) + "+00\"";
		if (b.startsWith("at+cclk=\"") && befehl.length() >= 26) {
			uhrAbstand = Duration.between(LocalDateTime.now(), LocalDateTime.parse(befehl.substring(9, 26), UHR));
			return "";
		}
		return null;
	}
}
