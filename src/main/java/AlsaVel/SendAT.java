/*
 * Talks to a phone on a serial port with AT commands through the gnu.io serial library. connect
 * opens the port, sends one command a character at a time, reads at most 128 characters of reply,
 * closes the port and turns the reply into a trimmed string or a fixed failure text. Each query
 * method calls connect up to four times with a longer per-character delay (100, 130, 160, 190 ms)
 * and cuts its value out of the reply. The streams and port are fields set by connect and released
 * by Close, so one instance handles only one exchange at a time.
 */
package AlsaVel;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class SendAT {

	private InputStream in = null;
	private OutputStream out = null;
	private SerialPort serialPort = null;

	/* Antworten von connect bei Portfehlern */
	private static final String PORT_UNGUELTIG = "Ungültiger Com Port";
	/**
	 * connect returns these texts for port errors; syncHandyZeit compares against them to pass
	 * them on.
	 */
	private static final String PORT_BELEGT = "Com Port bereits in Benutzung";

	/**
	 * Returns the reply without line breaks, "nicht möglich" when the device rejects the command
	 * or the exchange fails, and a fixed text for port errors.
	 */
	String connect(String portName, String command, int readdump, int sendtimeout) {
		// Reply characters beyond 128 are left unread.
		final int MAXREAD = 128;
		try {

			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// Wait 2 seconds, if port unavailable throw PortInUseException
			CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);

			// open serial port, and use class name for the appName.
			serialPort = (SerialPort) commPort;

			// 57600 baud, 8 data bits, 1 stop bit, no parity.
			serialPort.setSerialPortParams(57600,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);

			in = serialPort.getInputStream();
			out = serialPort.getOutputStream();

			char[] ccommand = command.toCharArray();
			char[] cantwort = new char[MAXREAD];
			// Prefilled with spaces so the unused slots vanish when the reply is trimmed.
			for(int i=0;i<MAXREAD;i++ )
				cantwort[i]=' ';

			// loop through chars and send every x timeout
			for(int i=0; i<ccommand.length; i++){
				// Sending "at+csq" (6 characters) with a 100 ms delay takes about 600 ms before CR
				// and LF follow.
				out.write(ccommand[i]);
				Thread.sleep(sendtimeout);
			}
			out.write('\r');	/*Carriage Return*/
			out.write('\n');	/*Newline*/

			Thread.sleep(20);
			for (int i=0; i<MAXREAD;i++){
				cantwort[i]=(char)in.read();
				// -1 cast to char becomes 65535, so both checks catch the end of the stream; the
				// slot is blanked and reading stops.
				if (cantwort[i]==-1 || cantwort[i]==65535){
					cantwort[i]=' ';
					break;
				}
				if ( cantwort[i]=='\r' || cantwort[i]=='\n') {
					/* remove linefeeds */
					i--;
				}

				/* stop reading after "OK" */
				if (i>=1){
					// Since CR and LF are overwritten, an echoed reply such as "at+gmm", model
					// text and "OK" collects as "at+gmm<model>OK" and reading stops at that K.
					if(cantwort[i-1]=='O' && cantwort[i]=='K') {
						break;
					}
				}
			}
			String antwort = new String(cantwort);

			// The port is released before the reply is judged, so every return path leaves it
			// closed.
			Close();

			/* Untere 3 kommmen bei UART ins Rückgabe register */
			if (antwort.trim().isEmpty() || antwort.trim().charAt(0)=='?' || antwort.trim().charAt(0)==65535 || antwort.contains("ERROR") || antwort.trim().equalsIgnoreCase("at"))
				return "nicht möglich";
			else {
				// replaceAll removes every "OK" in the reply, not only the trailing one.
				if ((antwort).trim().endsWith("OK"))
					antwort = antwort.replaceAll("OK", "");
				return antwort.trim();
			}
		} catch (NoSuchPortException e) {
			Close();
			return PORT_UNGUELTIG;
		} catch (PortInUseException e) {
			Close();
			return PORT_BELEGT;
		} catch (UnsupportedCommOperationException e) {
			Close();
			e.printStackTrace();
		} catch (IOException e) {
			Close();
			e.printStackTrace();
		} catch (InterruptedException e) {
			Close();
			e.printStackTrace();
		}
		// Reached after the other exceptions, which are printed and reported as "nicht möglich".
		return "nicht möglich";
	}
	/**
	 * Closes both streams and then the port; fields still null from an exchange that failed early
	 * are skipped.
	 */
	public void Close() {
		try {
			if(in != null)
				in.close();
			if(out != null)
				out.close();
			if(serialPort!=null)
				serialPort.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only serial ports are listed, each name followed by one space.
	 */
	public String listPorts(){
		String Ports="";
		Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
			while ( portEnum.hasMoreElements() ) {
		 CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();
		 if(portIdentifier.getPortType()==CommPortIdentifier.PORT_SERIAL)
			 Ports += portIdentifier.getName()+" ";
		}
		return Ports;
	}
	
	public String getPortTypeName ( int portType )
	{
	    switch ( portType )
	    {
	        case CommPortIdentifier.PORT_I2C:
	            return "I2C";
	        case CommPortIdentifier.PORT_PARALLEL:
	            return "Parallel";
	        case CommPortIdentifier.PORT_RAW:
	            return "Raw";
	        case CommPortIdentifier.PORT_RS485:
	            return "RS485";
	        case CommPortIdentifier.PORT_SERIAL:
	            return "Serial";
	        default:
	            return "unknown type";
	    }
	}
	
	/*
	 * Befehle
	 */
	public String getSignal(String Port){
		// Loop index i sets the delay per character: 100, 130, 160 and 190 ms; any reply other
		// than "nicht möglich" ends the retries.
		String antwort="";
		String tmp1[];
		String tmp2[];
		/* AT+CSQ */
		for (int i=0;i<4;i++) {
			antwort=connect(Port, "at+csq",0,100+i*30);
			if (!antwort.equals("nicht möglich")){
				tmp1=antwort.split("CSQ: ");
				if (tmp1.length < 2) return antwort;
				tmp2=tmp1[1].split(",");
				// The field after "CSQ: " is raised by one and scaled to 24: "+CSQ: 15,99" gives
				// 16/24*100, about 66.7 %.
				double signal = Double.parseDouble(tmp2[0])+1;
				double maxSignal = 24;
				// 99 stands for an unknown signal, and from 23 on the signal counts as full.
				if (signal > 99) return "nicht möglich";
				return Math.min(signal, maxSignal)/maxSignal*100+" %";
			}
		}
		return "nicht möglich";
	}

	public String getHandy(String Port){
		String antwort="";
		String tmp1[];
		/* at+gmm */
		for (int i=0;i<4;i++) {
			antwort=connect(Port, "at+gmm",0,100+i*30);
			if (!antwort.equals("nicht möglich")){
				// Splits on the echoed command, so the text after the echo is the model; without
				// the echo the whole reply is returned.
				tmp1=antwort.split("gmm");
				if (tmp1.length < 2) return antwort;
				tmp1[1]=tmp1[1].replaceAll("OK", "");
				return tmp1[1];
			}
		}
		return "nicht möglich";
	}

	public String getBetreiber(String Port){
		String antwort="";
		String tmp1[];
		/* at+cops? */
		for (int i=0;i<4;i++) {
			antwort=connect(Port, "at+cops?",0,100+i*30);
			if (!antwort.equals("nicht möglich")){
				// Splits on the uppercase "COPS:" marker of the reply; the text after it holds the
				// operator fields.
				tmp1 = antwort.split("COPS:");
				if (tmp1.length < 2) return antwort;
				tmp1[1] = tmp1[1].replaceAll("OK", "");
				tmp1[1] = tmp1[1].replaceAll(" ", "");
				tmp1[1] = tmp1[1].replaceAll("\"", "");
				// After spaces and quotes are removed, the first four characters are dropped, so
				// "0,0,Name" becomes "Name", and "0" without a network becomes "".
				return tmp1[1].substring(Math.min(4, tmp1[1].length()));
			}
		}
		return "nicht möglich";
	}
	
	public String getImei(String Port){
		String antwort="";
		String tmp1[];
		/* at+gsn */
		for (int i=0;i<4;i++) {
			antwort=connect(Port, "at+gsn",0,100+i*30);
			if (!antwort.equals("nicht möglich")){
				// Text after the echoed command with every space removed, which leaves the serial
				// number as one unbroken string.
				tmp1 = antwort.split("gsn");
				if (tmp1.length < 2) return antwort;
				tmp1[1] = tmp1[1].replaceAll("OK", "");
				tmp1[1] = tmp1[1].replaceAll(" ", "");
				return tmp1[1];
			}
		}
		return "nicht möglich";
	}
	
	public String getVersion(String Port){
		String antwort="";
		String tmp1[];
		/* at+gmr */
		for (int i=0;i<4;i++) {
			antwort=connect(Port, "at+gmr",0,100+i*30);
			if (!antwort.equals("nicht möglich")){
				tmp1=antwort.split("gmr");
				if (tmp1.length < 2) return antwort;
				tmp1[1]=tmp1[1].replaceAll("OK", "");
				return tmp1[1];
			}
		}
		return "nicht möglich";
	}
	
	public String getHandyZeit(String Port){
		String antwort="";
		String tmp1[];
		String tmp2[];
		/* at+cclk? */
		for (int i=0;i<4;i++) {
			antwort=connect(Port, "at+cclk?",0,100+i*30);
			if (!antwort.equals("nicht möglich")){
				tmp1 = antwort.split("CCLK:");
				if (tmp1.length < 2) return antwort;
				// Only the text between "CCLK:" and the next "OK" is kept, with spaces and quotes
				// removed.
				tmp2 = tmp1[1].split("OK");
				tmp2[0]=tmp2[0].replaceAll(" ", "");
				tmp2[0]=tmp2[0].replaceAll("\"", "");
				return tmp2[0];
			}
		}
		return "nicht möglich";
	}
	
	public String syncHandyZeit(String Port){
		// The computer's local time is sent in this format with the fixed "+00" suffix.
		SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd,HH:mm:ss+00");
		String antwort="";
		/* at+cclk= */
		for (int i=0;i<4;i++) {
			// Any reply of the phone other than "nicht möglich" counts as success. A port error
			// is handed on.
			antwort=connect(Port, "AT+CCLK=\""+sdf.format(new Date())+"\"",0,100+i*30);
			// A port error ends the loop at once instead of being retried.
			if (antwort.equals(PORT_UNGUELTIG) || antwort.equals(PORT_BELEGT))
				return antwort;
			if (!antwort.equals("nicht möglich")){
				return "erfolgreich";
			}
		}
		return "nicht möglich";
	}

}
