/*
 * Builds a Swing panel that writes image files into a firmware file at addresses listed in a
 * colour-scheme XML file, and that converts colours into an 18-bit hex code. The Merge button
 * reads the patch list through XMLColorMerge and hands it to PatchFirmware. PatchFirmware loads
 * the firmware into memory, copies each image to its address, optionally rewrites the byte
 * sequence FC 0F 00, writes the firmware back and stores the used paths in the shared Config. The
 * text fields take their start values from the Config at construction, and progress is shown in
 * the text area through ConsoleText.
 */
package AlsaVel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class FirmwareColorMerge extends JFrame
{
	/**
	 * Shared settings. LadeConfig returns false when this is null, while the other methods call it
	 * directly.
	 */
	private Config cfg = null;

	private static final long serialVersionUID = 1L;
	private final JTextField SchemaFile = new JTextField("");
	private final JButton SchemaFileChooser = new JButton("?");
	private final JTextField FirmwareFile = new JTextField("");
	private final JButton FirmwareFileChooser = new JButton("?");
	private final JTextArea Patchvorgang = new JTextArea("");
	private final JScrollPane PatchvorgangScrolling = new JScrollPane(Patchvorgang);
	/**
	 * The item order defines the mode numbers that PatchFirmware expects.
	 */
	private final JComboBox PinkPatchOptionen = new JComboBox(new String[]{"deaktiviert","aktiviert","nachfragen"});
	
	private final JLabel Label1 = new JLabel("Bilderordner");
	private final JLabel Label2 = new JLabel("Firmware");
	private final JLabel Label3 = new JLabel("Schema Datei");
	private final JLabel Label4 = new JLabel("PinkPatch Optionen");
	
	private final JComboBox Dateinamen = new JComboBox();
	private final JTextField BilderOrdner = new JTextField("");
	private final JButton BilderOrdnerChooser = new JButton("?");
	
	private final JTextField Farbauswahl1= new JTextField("");
	private final JTextField Farbauswahl2 = new JTextField("");
	private final JButton Merge = new JButton("Merge!");
	private final JButton CChoose = new JButton("18-Bit Farbcode");
	
	class Filter extends FileFilter
	{
		private String sDateiendung = "";
		private String sBeschreibung = "";
		
		public Filter(String Endung, String Beschreibung)
		{
			sDateiendung = Endung;
			sBeschreibung = Beschreibung;
		}
		
		/**
		 * Directories are accepted so the chooser can still move between folders. The extension
		 * test is case-sensitive, e.g. "FW.CLA" is hidden by ".cla".
		 */
		public boolean accept(File datei) 
		{
				String filename = datei.getName();
				if (filename.endsWith(sDateiendung)|| datei.isDirectory())
					return true;
				else
					return false;
		}
			
		public String getDescription() { return sBeschreibung; }
	}
	
	public FirmwareColorMerge(Config conf)
	{
		super();
		this.cfg = conf;
		// Fills the text fields from the Config, so the Config must already have been loaded.
		LadeConfig();
	}	
	
	public JPanel GetPanel()
	{
		JPanel panel = new JPanel();
		
		// Positions come only from setBounds, because the panel is given a null layout at the end.
		FirmwareFile.setBounds(10,35, 230, 20);
		FirmwareFileChooser.setBounds(250, 35, 50, 20);
		FirmwareFileChooser.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				
				JFileChooser chooser = new JFileChooser();	
				chooser.addChoosableFileFilter(new Filter(".cla","Firmwaredateien (*.cla)"));
				int returnVal = chooser.showOpenDialog(getParent());
				
				if (returnVal == JFileChooser.APPROVE_OPTION)
					FirmwareFile.setText(chooser.getSelectedFile().toString());	
			}});
		
		
		SchemaFile.setBounds(10, 125, 230, 20);
		SchemaFileChooser.setBounds(250,125,50,20);
		SchemaFileChooser.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				
				JFileChooser chooser = new JFileChooser();	
				chooser.addChoosableFileFilter(new Filter(".xml","Farbschemadateien (*.xml)"));
				int returnVal = chooser.showOpenDialog(getParent());
				
				if (returnVal == JFileChooser.APPROVE_OPTION)
					SchemaFile.setText(chooser.getSelectedFile().toString());	
			}});
		
		Label1.setBounds(10, 50, 100, 40);
		Label2.setBounds(10, 5, 100, 40);
		Label3.setBounds(10, 95, 100, 40);
		Label4.setBounds(10, 150, 150, 40);
		
		BilderOrdner.setBounds(10, 80, 230, 20);
		BilderOrdnerChooser.setBounds(250, 80, 50, 20);
		BilderOrdnerChooser.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				
				JFileChooser chooser = new JFileChooser();	
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Only paths longer than three characters are used as the start folder.
				if (BilderOrdner.getText().trim().length() > 3)
					chooser.setCurrentDirectory(new File(BilderOrdner.getText().trim()));
				int returnVal = chooser.showOpenDialog(getParent());
				
				if (returnVal == JFileChooser.APPROVE_OPTION)
					BilderOrdner.setText(chooser.getSelectedFile().toString());	
			}});
		
		
		PinkPatchOptionen.setBounds(130, 160, 100, 20);
		PatchvorgangScrolling.setBounds(10,200,290,100);
		
		Farbauswahl1.setBounds(150,350,70,20);
		Farbauswahl1.setToolTipText("RGB");
		Farbauswahl1.setText("RGB");
		Farbauswahl1.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				
				// Rechtsklick kopiert den Code, Mittelklick zeigt die Farbe als Hintergrund
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					ToClipboard(Farbauswahl1.getText());
				}
				else if (e.getButton() == MouseEvent.BUTTON2)
				{
					char[] hexString = Farbauswahl1.getText().trim().toCharArray();
					int rot, gruen, blau;
					
					if (hexString.length != 6)
						return;
					
					// Decodes the six-digit 18-bit code. Digits one and two hold red's 6 bits
					// above green's top 2 bits, digit three holds green's low 4 bits, digit four
					// blue's top 4 bits and digit six blue's low 2 bits, and each 6-bit channel is
					// multiplied by 4. Example "FC0000": blue is (4*0+0)*4=0, green is
					// (0xFC%4)*16+0=0, red is 0xFC/4*4=252, giving Color(252,0,0).
					blau = ((4 * Integer.parseInt(hexString[3]+"", 16) + Integer.parseInt(hexString[5]+"", 16))) * 4;
				
					gruen = (Integer.parseInt(hexString[0]+""+hexString[1],16) % 4) * 16;
					gruen += Integer.parseInt(hexString[2]+"", 16);
					gruen *= 4;
					
					rot = Integer.parseInt(hexString[0]+""+hexString[1],16) / 4;
					rot *= 4;
				
					// Digit six can go above 3: "0000FF" gives blue (4*15+15)*4=300, which fails
					// this test and leaves the background unchanged.
					if (rot< 256 && gruen < 256 && blau < 256)
						Farbauswahl1.setBackground(new Color(rot,gruen,blau));
				}
			}});
			
		Farbauswahl2.setBounds(230,350,70,20);
		Farbauswahl2.setToolTipText("GRB");
		Farbauswahl2.setText("GRB");
		Farbauswahl2.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					ToClipboard(Farbauswahl2.getText());
				}
				else if (e.getButton() == MouseEvent.BUTTON2)
				{
					char[] hexString = Farbauswahl2.getText().trim().toCharArray();					
					int rot, gruen, blau;
					
					if (hexString.length != 6)
						return;
					
					// GRB-Reihenfolge in RGB-Reihenfolge umstellen
					char[] hexString2 = {hexString[2],hexString[3],hexString[0],hexString[1],hexString[4],hexString[5]};
					
					blau = ((4 * Integer.parseInt(hexString2[3]+"", 16) + Integer.parseInt(hexString2[5]+"", 16))) * 4;	
					gruen = (Integer.parseInt(hexString2[0]+""+hexString2[1],16) % 4) * 16;
					gruen += Integer.parseInt(hexString2[2]+"", 16);
					gruen *= 4;					
					rot = Integer.parseInt(hexString2[0]+""+hexString2[1],16) / 4;
					rot *= 4;
				
					if (rot< 256 && gruen < 256 && blau < 256)
						Farbauswahl2.setBackground(new Color(rot,gruen,blau));
				}
			}});
		
		CChoose.setBounds(10,350,130,20);
		CChoose.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				
				// The dialog's parent is the Config's frame. Cancelling returns null and leaves
				// both fields unchanged.
				Color farbe = JColorChooser.showDialog(cfg.getInstanz(), "Bitte Farbe auswählen", new Color(0));
				if (farbe == null)
					return;
				
				Farbauswahl1.setText("");
				Farbauswahl2.setText("");
				
				// Umrechnung in 18-Bit Farbcode (je 6 Bit pro Kanal)
				int r1 = (farbe.getRed() / 4) * 4;
				// r1 places red's 6 bits in the upper part of the first byte, and g1 is green's
				// top 2 bits, so r is that whole byte. For pure red (255,0,0): r1=252, g1=0,
				// r=252, hex "fc".
				int g1 = (farbe.getGreen() / 4) / 16;
				
				int r; 
				
				r = g1 + r1;
				
				String sHexR = Integer.toHexString(r);
				// The padding keeps the byte at two digits, e.g. r=5 becomes "05".
				if (r < 16)
					sHexR = "0" + sHexR;
				
				int g = farbe.getGreen() / 4;
				int b = farbe.getBlue() / 4;
				
				// The order matches the decoder: green's low nibble, blue's top 4 bits, a fixed
				// "0", then blue's low 2 bits. White gives r=255 "ff", 63%16=15 "f", 63/4=15 "f",
				// "0", 63%4=3, so "FFFF03". Pure red gives "FC0000".
				String ausgabe = sHexR.charAt(0) + "" + sHexR.charAt(1) + Integer.toHexString(g % 16)  + Integer.toHexString(b / 4)  + "0"  + Integer.toHexString(b % 4) ;
				
				Farbauswahl1.setText(ausgabe.toUpperCase());
				
				// The GRB form swaps the first two digit pairs, so pure red becomes "00FC00". Only
				// this form is copied to the clipboard.
				ausgabe = Integer.toHexString(g% 16) + Integer.toHexString(b / 4) + sHexR.charAt(0) + sHexR.charAt(1) + "0" + Integer.toHexString(b % 4);
				Farbauswahl2.setText(ausgabe.toUpperCase());
				
				ToClipboard(ausgabe.toUpperCase());
			}});
	
		Merge.setBounds(100,310,100,20);
		Merge.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) { 
				// Passing false clears the text area before the new run.
				ConsoleText("-> Starte Patchvorgang", false);
				// Only emptiness is checked here. Readability of the firmware path is tested in
				// PatchFirmware.
				if (FirmwareFile.getText().length() >= 1 && BilderOrdner.getText().length() >= 1 && SchemaFile.getText().length() >= 1)
				{
					XMLColorMerge xmlfile = null;
					
					try
					{
						xmlfile = new XMLColorMerge(SchemaFile.getText().trim());
					}
					catch (java.lang.NoClassDefFoundError ex)
					{
						ConsoleText("\nFehler, XML Library wurde nicht gefunden",true);
						return;
					}

					
					// A null patch list gets the same message as the caught NoClassDefFoundError.
					if (xmlfile == null || xmlfile.getPatches() == null)
					{
						ConsoleText("\nFehler, XML Library wurde nicht gefunden",true);
						return;
					}

					
					PatchFirmware(FirmwareFile.getText().trim(), xmlfile.getPatches(), PinkPatchOptionen.getSelectedIndex());
				}
				else
				{
					ConsoleText("Bitte alle Angaben ausfüllen",true);
				}
			}});
		
		panel.add(Label1);
		panel.add(Label2);
		panel.add(Label3);
		panel.add(Label4);
		
		panel.add(Dateinamen);
		panel.add(FirmwareFile);
		panel.add(FirmwareFileChooser);
		panel.add(BilderOrdner);
		panel.add(BilderOrdnerChooser);
		panel.add(SchemaFile);
		panel.add(SchemaFileChooser);
		panel.add(Merge);
		panel.add(CChoose);
		panel.add(Farbauswahl1);
		panel.add(Farbauswahl2);
		panel.add(PinkPatchOptionen);
		
		panel.add(PatchvorgangScrolling);
		
		panel.setLayout(null);
		
		return panel;

	}
	
	/**
	 * pinkpatch is the combo box index: 0 off, 1 on, 2 ask per file. Only files ending in ".ani"
	 * get the PinkPatch. The firmware is read fully, patched in memory, and written back in place
	 * only after every entry has been handled.
	 */
	void PatchFirmware(String DateiFirmware, ArrayList<String> patches, int pinkpatch)
	{
		if (pinkpatch == 0)
		{
			ConsoleText("\n-> PinkPatch für alle Files deaktiviert", true);
		}
		else if (pinkpatch == 1)
		{
			ConsoleText("\n-> PinkPatch für alle Files aktiviert", true);
		}
		else
		{
			ConsoleText("\n-> PinkPatch auf Nachfrage", true);
		}
		
		boolean bPinkPatch = false;
		
		File dateiFirm = new File(DateiFirmware.trim());
		// Nothing is changed when the firmware cannot be read.
		if (dateiFirm.canRead() == false) 
		{
			ConsoleText("\nFehler: Kann nicht von Firmware Datei \""+DateiFirmware+ "\" lesen", true);
			return;
		}
		
		String Bildordner = BilderOrdner.getText().trim();
		
		String[] tmpPatch = null;
		
		int iAdresse = -1;
		int iFilesOk = 0;
		int iFilesBad = 0;
		
		byte[] firmArray;
		byte[] patchArray = null;
		File dateiPatch = null;
		
		firmArray = new byte[(int)dateiFirm.length()];
		
		try (FileInputStream in = new FileInputStream(dateiFirm)) {
				in.read(firmArray);
				
			} catch (FileNotFoundException e) {
				ConsoleText("\nFehler: Datei \""+ dateiFirm + "\" nicht gefunden", true);
				return;
			} catch (IOException e) {
				ConsoleText("\nFehler: IOException in Datei \""+ dateiFirm + "\"", true);
				return;
			}
		
		// Jeder Eintrag hat die Form "Adresse|Dateiname"
		for (int iPatch = 0; iPatch < patches.size(); iPatch++)
		{
			// Entries that do not split into exactly two parts are skipped without being counted
			// as bad, e.g. "100" or "1|a|b".
			tmpPatch = patches.get(iPatch).split("\\|");
			if (tmpPatch.length != 2)
				continue;
			
			// The address is decimal: "4096|logo.bmp" writes logo.bmp starting at firmware byte
			// 4096.
			iAdresse = Integer.parseInt(tmpPatch[0]);
			dateiPatch = new File(Bildordner+File.separator+tmpPatch[1]);
			// The whole image must fit into the firmware behind the address.
			if (iAdresse + dateiPatch.length() > dateiFirm.length() || iAdresse < 0)
			{
				// Example: with a firmware of 1000 bytes, address 900 and an image of 150 bytes,
				// 1050 > 1000, so the entry is counted as bad. A missing image has length 0,
				// passes this test and is caught by canRead below.
				iFilesBad++;
				ConsoleText("\nAdresse ungültig ("+iAdresse + "), Dateigrösse=" + dateiFirm.length() + " Datei=" + tmpPatch[1],true);
				continue;
			}
			
			// Unreadable images are counted without a message.
			if (dateiPatch.canRead() == false)
			{
				iFilesBad++;
				continue;
			}
			
			if (tmpPatch[1].endsWith(".ani"))
			{
				// The question is asked separately for each ".ani" entry. Cancel or closing the
				// dialog counts the file as bad and skips it, so the firmware stays unchanged for
				// it.
				if (pinkpatch == 2)
				{
					int confirm = JOptionPane.showConfirmDialog(getCfg().getInstanz(),
							"Soll der PinkPatch für " + tmpPatch[1] + " aktiviert werden?", "Patch",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					
					switch (confirm)
					{
						case JOptionPane.YES_OPTION :
							bPinkPatch = true;
							break;
						case JOptionPane.NO_OPTION:
							bPinkPatch = false;
							break;
						case JOptionPane.CANCEL_OPTION:
							iFilesBad++;
							continue;
						default:
							iFilesBad++;
							continue;
					}
				}
				else
				{
					if (pinkpatch == 1)
						bPinkPatch = true;
					else
						bPinkPatch = false;
				}
			}
			else
				bPinkPatch = false;
			
			// The image is read completely before copying, so a read error skips the file without
			// touching the firmware array.
			patchArray = new byte[(int)dateiPatch.length()];
			try (FileInputStream in = new FileInputStream(dateiPatch)) {
				in.read(patchArray);
				
			} catch (FileNotFoundException e) {
				iFilesBad++;
				ConsoleText("\nFehler: Datei \""+ dateiPatch + "\" nicht gefunden", true); 
				continue;
			} catch (IOException e) {
				iFilesBad++;
				ConsoleText("\nFehler: IOException bei Datei \"" + dateiPatch + "\"", true);
				continue;
			}
				
			
			for (int iByte = 0; iByte < patchArray.length; iByte++)
			{
				
				// Image byte iByte lands at firmware offset iAdresse+iByte.
				firmArray[iByte + iAdresse] = patchArray[iByte];
				
				// PinkPatch: Bytefolge FC 0F 00 wird zu FC 0F 03
				if (bPinkPatch)
				{
					// The test looks at firmware bytes just written from this image, so a match is
					// found only inside one image and never across its start. Example: image bytes
					// FC 0F 00 00 become FC 0F 03 00, because the second 00 now follows 0F 03.
					if (iByte >= 2)
					{
						if (firmArray[iByte + iAdresse - 2] == (byte)(0xFC) && firmArray[iByte + iAdresse -1] == 0xF && firmArray[iByte + iAdresse] == 0) {
						    firmArray[iByte + iAdresse] = 3;
						}
					}
				}
			}
			ConsoleText("\n-> Datei \"" + tmpPatch[1] + "\" wurde gemerged",true);
			iFilesOk++;			
		}
		
		// The firmware is written back whenever it was read, even when no image was merged.
		// FileOutputStream truncates the file first.
		try (FileOutputStream out = new FileOutputStream(dateiFirm)) {
			out.write(firmArray);
		} catch (FileNotFoundException e) {
			ConsoleText("\nFehler: Datei \""+ dateiFirm + "\" nicht gefunden", true);
			return;
		} catch (IOException e) {
			ConsoleText("\nFehler: IOException bei Datei \"" + dateiFirm + "\"", true); 
			return;
		}
		
		// The "nicht gefunden" number counts every entry that was skipped for a bad address, an
		// unreadable image, a read error or a declined dialog, but not malformed entries.
		ConsoleText("\n-> Patchvorgang abgeschlossen\n-> gemerged="+ iFilesOk + " , nicht gefunden="+ iFilesBad, true);
		// Paths are saved only after the firmware was written successfully.
		SchreibeConfig();
	}
	
	public void SchreibeConfig()
	{
		// Same rule as in Config: only texts longer than three characters are stored.
		if ( FirmwareFile.getText().length() > 3 )
			cfg.setFirmware(FirmwareFile.getText());
		
		if ( BilderOrdner.getText().length() > 3 )
			cfg.setBilderordner(BilderOrdner.getText());
		
		if ( SchemaFile.getText().length() > 3 )
			cfg.setSchema(SchemaFile.getText());
	
		cfg.SchreibeConfig();
	}
	
	public boolean LadeConfig()
	{
		if (cfg == null)
			return false;
			
		// Empty Config values leave the fields as they are.
		if (cfg.getFirmware().length() > 0)
			FirmwareFile.setText(cfg.getFirmware());
		
		if (cfg.getBilderordner().length() > 0)
			BilderOrdner.setText(cfg.getBilderordner());
		
		if (cfg.getSchema().length() > 0)
			SchemaFile.setText(cfg.getSchema());
		
		return true;
	}
	
	public Config getCfg() {		return cfg;	}
	
	public void ConsoleText(String text, boolean add)
	{
		// With add true the text is appended, otherwise it replaces the content. The messages
		// carry their own leading newline.
		if (add)
			Patchvorgang.setText(Patchvorgang.getText() + text);
		else
			Patchvorgang.setText(text);
	}
	
	public void ToClipboard(String text)
	{
		StringSelection sSelection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		// No owner is registered for the clipboard contents.
		clipboard.setContents(sSelection, null);
	}
}
