/*
 * Lets the user query a phone on a serial port with AT commands through SendAT and set its clock
 * to the computer's time. The port list is read once when GetPanel builds the panel. "Infos"
 * clears the console and then appends the replies of six queries; "Sync Zeit" shows the computer
 * time, the phone time and the result of setting the clock. Each query opens and closes the port
 * on its own, and all of them run one after another inside the click handler.
 */
package AlsaVel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HandyHack extends JFrame {

	private Config cfg = null;
	private static final long serialVersionUID = 1L;

	private SendAT send = null;
	private final JLabel TextComport = new JLabel("Com Port: ");
	private JComboBox Comport = null;

	private final JTextArea Konsole = new JTextArea("");
	private final JScrollPane KonsoleScroll = new JScrollPane(Konsole);
	private final JButton GetInfos = new JButton("Infos");
	private final JButton SetZeit = new JButton("Sync Zeit");

	public HandyHack(Config conf) {
		send = new SendAT();
		cfg = conf;
	}

	public JPanel GetPanel() {
		JPanel panel = new JPanel();
		TextComport.setBounds(10,10,70,20);
		
		// listPorts ends every name with a space, and split drops the trailing empty part: "COM1
		// COM3 " gives two entries, while no ports gives one empty entry.
		String[] Ports = send.listPorts().split(" ");
		Comport = new JComboBox(Ports);
		Comport.setBounds(80, 10, 70, 20);
		
		KonsoleScroll.setBounds(10, 50, 290, 150);

		GetInfos.setBounds(10, 220, 130, 20);
		GetInfos.addMouseListener(new MouseAdapter() {
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
			 */
			public void mouseClicked(MouseEvent e) {
				String port = (String) Comport.getItemAt(Comport.getSelectedIndex());
				ConsoleText("Handy: "+send.getHandy(port)+"\n",false);
				ConsoleText("Version: "+send.getVersion(port)+"\n",true);
				ConsoleText("Betreiber: "+send.getBetreiber(port)+"\n",true);
				ConsoleText("IMEI: "+send.getImei(port)+"\n",true);
				ConsoleText("Empfang: "+send.getSignal(port)+"\n",true);
				ConsoleText("Daum / Uhrzeit: "+send.getHandyZeit(port)+"\n",true);
			}
		});
		SetZeit.setBounds(170, 220, 130, 20);
		SetZeit.addMouseListener(new MouseAdapter() {
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
			 */
			public void mouseClicked(MouseEvent e) {
				String port = (String) Comport.getItemAt(Comport.getSelectedIndex());
				// Same pattern that SendAT uses to set the clock; the local time is shown with the
				// literal "+00" suffix.
				SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd,HH:mm:ss+00");
				ConsoleText("Uhrzeit Computer: "+sdf.format(new Date())+"\n",false);
				ConsoleText("Uhrzeit Handy: "+send.getHandyZeit(port)+"\n",true);
				ConsoleText("Synchronisation: "+send.syncHandyZeit(port)+"\n",true);
				
			}
		});

		
		panel.add(TextComport);
		panel.add(Comport);
		panel.add(KonsoleScroll);
		panel.add(GetInfos);
		panel.add(SetZeit);
		
		panel.setLayout(null);
		return panel;
	}
	
	public Config getCfg() {
		return cfg;
	}
	
	/**
	 * With add false the console is replaced, which is how each button clears the previous output
	 * before appending further lines.
	 */
	public void ConsoleText(String text, boolean add){
		if(add){
			Konsole.setText(Konsole.getText()+text);
		} else
			Konsole.setText(text);
	}
}
