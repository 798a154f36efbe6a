/*
 * Writes the bytes of a patch file into a firmware file at a hex offset that is picked from, or
 * typed into, an editable combo box of stored offsets. The constructor runs LadeConfig to take the
 * offset list and both file paths from Config before GetPanel builds the widgets. Pressing Merge
 * parses the offset and calls PatchFirmware, which reads both files wholly into memory, overlays
 * the patch, optionally rewrites FC 0F 00 sequences, and writes the firmware file back in place.
 * After a successful patch the offset is appended to the list and saved to Config with the two
 * paths.
 */
package AlsaVel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class FirmwareSamsungColor extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Hex offsets stored without the "0x" prefix; every successful patch appends one, even if it
	 * is already present.
	 */
	private ArrayList<String> sAdressen = new ArrayList<String>(); 
	private Config cfg = null;

	private final JTextField FirmwareFile = new JTextField("");
	private final JButton FirmwareFileChooser = new JButton("?");
	private final JLabel Label1 = new JLabel("Adresse (hex)");
	private final JLabel Label2 = new JLabel("Firmware");
	private final JLabel Label3 = new JLabel("Patch");
	private JComboBox Adresse;
	private final JTextField MergeFile = new JTextField("");
	private final JButton MergeFileChooser = new JButton("?");
	private final JButton Merge = new JButton("Merge!");

	public FirmwareSamsungColor(Config conf) {
		cfg = conf;
		LadeConfig();
	}

	public JPanel GetPanel() {
		JPanel panel = new JPanel();
	
		// Built from a copy of the list as it is now; selecting index 0 below needs at least one
		// stored offset, or JComboBox throws IllegalArgumentException.
		Adresse = new JComboBox(sAdressen.toArray());
		
		FirmwareFile.setBounds(10, 35, 230, 20);
		FirmwareFileChooser.setBounds(250, 35, 50, 20);
		FirmwareFileChooser.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Only the firmware chooser gets the .cla filter; the patch chooser shows all
				// files.
				chooser.addChoosableFileFilter(new Filter());
				int returnVal = chooser.showOpenDialog(getParent());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					FirmwareFile.setText(chooser.getSelectedFile().toString());
				}
			}
		});
		
		Label1.setBounds(10, 50, 200, 40);
		Label2.setBounds(10, 5, 80, 40);
		Label3.setBounds(10, 95, 80, 40);
		Adresse.setBounds(10, 80, 120, 20);
		Adresse.setSelectedIndex(0);
		Adresse.setEditable(true);
		
		MergeFile.setBounds(10, 125, 230, 20);
		MergeFileChooser.setBounds(250, 125, 50, 20);
		MergeFileChooser.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JFileChooser chooser = new JFileChooser();
				int returnVal = chooser.showOpenDialog(getParent());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					MergeFile.setText(chooser.getSelectedFile().toString());
				}
			}
		});
		
		Merge.setBounds(100, 170, 100, 20);
		Merge.addMouseListener(new MouseAdapter() {
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
			 */
			public void mouseClicked(MouseEvent e) {
					/* if textfeleds not empty */
					String sAdrHex=Adresse.getSelectedItem().toString();
					// Nothing happens unless all three fields hold text, and no message is shown
					// in that case.
					if (FirmwareFile.getText().length()>=1 &&
						sAdrHex.length()>=1 &&
						MergeFile.getText().length()>=1) {
						int iAdrInt;
						// With the prefix removed, "0x1A0" and "1A0" both parse to 416, and the
						// stripped form is what gets stored.
						if(sAdrHex.startsWith("0x") || sAdrHex.startsWith("0X"))
							sAdrHex = sAdrHex.substring(2);
						try {
							// Values above 7FFFFFFF, such as "FFFFFFFF", do not fit an int and end
							// in the NumberFormatException dialog, just like non-hex text.
							iAdrInt = Integer.parseInt(sAdrHex, 16);
							if (PatchFirmware(FirmwareFile.getText(),
									iAdrInt,
									MergeFile.getText())==true){
								sAdressen.add(sAdrHex);
								SchreibeConfig();
							}
							else {
								System.out.println("Patch failed");
							}
						} catch (NumberFormatException e1){
							JOptionPane.showMessageDialog(getCfg().getInstanz(),"Fehler: Ungültige Hexadresse", "Patch", JOptionPane.ERROR_MESSAGE);
						}
					}
			}
		});

		panel.add(Label1);
		panel.add(Label2);
		panel.add(Label3);
		panel.add(Adresse);
		
		panel.add(FirmwareFile);
		panel.add(FirmwareFileChooser);
		panel.add(MergeFile);
		panel.add(MergeFileChooser);
		panel.add(Merge);
		panel.setLayout(null);

		return panel;
	}


	/**
	 * @param DateiFirmware
	 * @param Adresse
	 * @param DateiPatch
	 * @return true if patching succed
	 */
	boolean PatchFirmware(String DateiFirmware, int Adresse, String DateiPatch) {
		boolean bPinkPatch=false;
		byte[] firmArray;
		byte[] patchArray;
		/* File firmware operation */
		File dateiFirm = new File(DateiFirmware.trim());
		File dateiPatch = new File(DateiPatch);
		
		/* Check if Firmware is RW */
		if (dateiFirm.canRead()){
			// Accepts 0 up to the file length less the patch length.
			if (Adresse + dateiPatch.length() > dateiFirm.length() || Adresse < 0){	/* not valid Adress*/
				JOptionPane.showMessageDialog(getCfg().getInstanz(),"Fehler: Adresse ungültig\n" +
						"Adresse="+Adresse+"\nDateigrösse="+dateiFirm.length(), "Patch", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else {									/* adress ok */
				boolean bErfolg;
				
				/* Patch file operations */
				if (dateiPatch.canRead()){
					/* Ask for Pinkpatch if merging file is*.ani */
					if (DateiPatch.toLowerCase().endsWith(".ani")) {
						// Yes or No picks the mode; Cancel or closing the dialog returns false
						// before either file is read.
						int confirm = JOptionPane.showConfirmDialog(getCfg().getInstanz(), "Es wird ein .ani-Bild gemerged."+"\n"+"Soll der PinkPatch aktiviert werden?", "Patch", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
						switch (confirm) {
							case JOptionPane.YES_OPTION: bPinkPatch=true; break;
							case JOptionPane.NO_OPTION: bPinkPatch=false; break;
							case JOptionPane.CANCEL_OPTION: return false;
							default: return false;
						}
					}
					// Both files are held whole in memory, sized from their lengths on disk.
					firmArray = new byte[(int) dateiFirm.length()];
					patchArray = new byte[(int) dateiPatch.length()];
				} else { /* patch file not readable */
					JOptionPane.showMessageDialog(getCfg().getInstanz(),"Fehler: Kann nicht von Datei \""+DateiPatch+"\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
					return false;
				}
	
				try {
					// Each stream is closed by try-with-resources right after its read.
					try(FileInputStream in = new FileInputStream(dateiFirm)){ in.read(firmArray); }
					try(FileInputStream in = new FileInputStream(dateiPatch)){ in.read(patchArray); }
					
					for(int i=0; i<patchArray.length;i++){
						firmArray[i+Adresse]=patchArray[i];
						/* Check for Pink and patch sequenz FC 0F 00 -> FC 0F 03 */
						if(bPinkPatch==true) {
							// Because the check reads firmArray after the current byte is written,
							// the two bytes before it are patch bytes (i>=2), never original
							// firmware; a patch FC 0F 00 at offset 0x100 gets 03 written at 0x102.
							if(i>=2)
								if(	firmArray[i+Adresse-2]==(byte)0xfc && 
									firmArray[i+Adresse-1]==0x0f && 
									firmArray[i+Adresse]==0x00) {
									firmArray[i+Adresse]=0x03;
								}
						}
					}
	
					// FileOutputStream truncates the firmware file and writes the whole modified
					// array back, so the original contents are replaced.
					try(FileOutputStream out=new FileOutputStream(dateiFirm)){ out.write(firmArray); }

					/* Erfolg wenn wir hier angelangt sind :-) */
					JOptionPane.showMessageDialog(getCfg().getInstanz(),"Ok, "+patchArray.length+" Bytes geschrieben", "Patch", JOptionPane.INFORMATION_MESSAGE);
					bErfolg=true;
				} catch (FileNotFoundException e) {
					JOptionPane.showMessageDialog(getCfg().getInstanz(),"Fehler, Datei nicht gefunden", "Patch", JOptionPane.ERROR_MESSAGE);
					bErfolg=false;
				}
				catch (IOException e) {
					JOptionPane.showMessageDialog(getCfg().getInstanz(),"Fehler, Datei im Zugriff?", "Patch", JOptionPane.ERROR_MESSAGE);
					bErfolg=false;
				}

				return bErfolg;
			}
		} else { /* firmfile not readable */
			JOptionPane.showMessageDialog(getCfg().getInstanz(),"Fehler: Kann nicht von Datei \""+DateiFirmware+"\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Shows .cla files and all directories, so the user can still navigate folders.
	 */
	class Filter extends FileFilter {

		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
		 */
		public boolean accept(File datei) {
			String filename = datei.getName();
		       if ((!filename.endsWith(".cla")) && (!datei.isDirectory())){
		    	   return false;
		       }
			return true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.filechooser.FileFilter#getDescription()
		 */
		public String getDescription() {
			return "Firmwaredateien (*.cla)";
		}

	}
	
	/**
	 * The offset list is always stored; each path only when it is longer than three characters,
	 * otherwise Config keeps its previous value.
	 */
	public void SchreibeConfig() {
		/* hex Adresse */
		cfg.setAdressen(sAdressen);

		/* files */
		if (FirmwareFile.getText().length()>3)
			cfg.setFirmware(FirmwareFile.getText());
		if (MergeFile.getText().length()>3)
			cfg.setPatch(MergeFile.getText());

		cfg.SchreibeConfig();
	}
	
	/**
	 * Returns false only when there is no Config; paths of one character or less leave the text
	 * fields unchanged. The combo box built here is replaced when GetPanel runs.
	 */
	public boolean LadeConfig() {

		if (cfg == null) return false;
			/* hex Adresse */
			sAdressen = cfg.getAdressen();
			Adresse = new JComboBox(sAdressen.toArray());
		
			/* files */
			if (cfg.getFirmware().length()>1)
				FirmwareFile.setText(cfg.getFirmware());
			if (cfg.getPatch().length()>1)
				MergeFile.setText(cfg.getPatch());

			return true;
	}

	/**
	 * @return the cfg
	 */
	public Config getCfg() {
		return cfg;
	}
}
