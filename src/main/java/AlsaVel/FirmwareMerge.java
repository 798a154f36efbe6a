/*
 * Builds a Swing panel that copies the bytes of a patch file into a firmware file at a hexadecimal
 * byte offset, and remembers the offsets and file paths in a Config. The constructor fills the
 * controls through LadeConfig. GetPanel then lays out the controls and wires their click handlers.
 * The Merge handler parses the offset and calls PatchFirmware, and only on success appends the
 * offset to sAdressen and saves everything through SchreibeConfig. Errors and results appear as
 * dialogs parented on the Config's getInstanz().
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class FirmwareMerge extends JFrame 
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Offsets as hex text without a prefix; the list is taken from the Config on each LadeConfig
	 * and feeds the combo box model.
	 */
	private ArrayList<String>	sAdressen			= new ArrayList<String>();
	private Config				cfg					= null;
	private final JTextField	FirmwareFile		= new JTextField("");
	private final JButton		FirmwareFileChooser	= new JButton("?");
	private final JLabel		Label1				= new JLabel("Adresse (hex)");
	private final JLabel		Label2				= new JLabel("Firmware");
	private final JLabel		Label3				= new JLabel("Patch");

	private final JComboBox		Adresse				= new JComboBox();
	private final JTextField	MergeFile			= new JTextField("");
	private final JButton		MergeFileChooser	= new JButton("?");
	private final JButton		Merge				= new JButton("Merge!");

	public FirmwareMerge(Config conf)
	{
		super();

		cfg = conf;
		// Runs before GetPanel, so the combo box and text fields already hold the stored values
		// when the panel is built.
		LadeConfig();
	}

	public JPanel GetPanel()
	{
		JPanel panel = new JPanel();

		FirmwareFile.setBounds(10, 35, 230, 20);
		FirmwareFileChooser.setBounds(250, 35, 50, 20);
		FirmwareFileChooser.addMouseListener(new MouseAdapter() {

		public void mouseClicked(MouseEvent e) {
				JFileChooser chooser = new JFileChooser();
				// Only the firmware chooser gets the .cla filter; the patch chooser below has
				// none, so any file type can be picked as a patch.
				chooser.addChoosableFileFilter(new Filter());
				int returnVal = chooser.showOpenDialog(getParent());
				if(returnVal == JFileChooser.APPROVE_OPTION) {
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
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					MergeFile.setText(chooser.getSelectedFile().toString());
				}

		}
			});

		Merge.setBounds(100, 170, 100, 20);
		Merge.addMouseListener(new MouseAdapter() {

		public void mouseClicked(MouseEvent e) {
				String sAdrHex = Adresse.getSelectedItem().toString();

				if(FirmwareFile.getText().length() < 1 || sAdrHex.length() < 1 || MergeFile.getText().length() < 1)
					return;
				else
				{
					// Strips an optional 0x or 0X prefix before parsing, e.g. "0x1A0" becomes
					// "1A0", which parses to 416.
					if(sAdrHex.startsWith("0x") || sAdrHex.startsWith("0X"))
						sAdrHex = sAdrHex.substring(2);

					try
					{
						int iAdrInt = Integer.parseInt(sAdrHex, 16);

						if(PatchFirmware(FirmwareFile.getText(), iAdrInt, MergeFile.getText()))
						{
							// Stored without the prefix and appended on every successful merge, so
							// merging at the same offset twice lists it twice.
							sAdressen.add(sAdrHex);
							SchreibeConfig();
						}
						else System.out.println("Patch failed");
					}
					catch(NumberFormatException ex)
					{
						// Reached for text that isn't hex, such as "12G", or that is too large for
						// an int; nothing is written then.
						JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Ungültige Hexadresse", "Patch", JOptionPane.ERROR_MESSAGE);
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
		// With no layout manager, the setBounds calls above fix each control's position and size
		// in pixels.
		panel.setLayout(null);

		return panel;
	}

	
	/**
	 * Accepts names ending in lowercase .cla, so ".CLA" is rejected, and accepts every directory
	 * so the user can still browse into folders.
	 */
	class Filter extends FileFilter
	{
		public boolean accept(File datei) 
		{
		    String filename = datei.getName();
	        if(!filename.endsWith(".cla") && !datei.isDirectory())
		        return false;
		    
		    return true;
		}

		//The description of this filter
		public String getDescription()
		{
		    return "Firmwaredateien (*.cla)";    
		}
	};
	
	/**
	 * Patches the firmware in memory and rewrites the firmware file, returning true only after
	 * that write; each failure shows a dialog and returns false.
	 */
	boolean PatchFirmware(String DateiFirmware, int Adresse, String DateiPatch)
	{
		boolean bPinkPatch = false;
		File dateiFirm = new File(DateiFirmware.trim());

		if(!dateiFirm.canRead())
		{
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Kann nicht von Datei \"" + DateiFirmware + "\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The sum below is a long, so it cannot overflow int; e.g. a 1000-byte firmware with a
		// 24-byte patch accepts offsets 0 to 976, while 977 would end past the file.
		File dateiPatch = new File(DateiPatch);

		// Adresse is a byte offset into the firmware file, and the whole patch must fit behind it.
		// A leading minus parses, so "-10" gives -16, which is rejected here.
		if(Adresse + dateiPatch.length() > dateiFirm.length() || Adresse < 0)
		{
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Adresse ungültig\nAdresse=" + Adresse + "\nDateigrösse=" + dateiFirm.length(), "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if(!dateiPatch.canRead())
		{
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Kann nicht von Datei \"" + DateiPatch + "\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if(DateiPatch.toLowerCase().endsWith(".ani"))
		{
			// Closing this dialog gives CLOSED_OPTION, which the default branch treats like
			// Cancel.
			int confirm = JOptionPane.showConfirmDialog(getCfg().getInstanz(), "Es wird ein .ani-Bild gemerged.\nSoll der PinkPatch aktiviert werden?", "Patch", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

			switch(confirm)
			{
				case JOptionPane.YES_OPTION: bPinkPatch = true; break;
				case JOptionPane.NO_OPTION: bPinkPatch = false; break;
				case JOptionPane.CANCEL_OPTION: return false;
				default: return false;
			}
		}

		// Both files are read whole into arrays sized from File.length().
		byte [] firmArray = new byte[(int)dateiFirm.length()];
		byte [] patchArray = new byte[(int)dateiPatch.length()];

		try
		{
			try(FileInputStream in = new FileInputStream(dateiFirm)) { in.read(firmArray); }

			try(FileInputStream in = new FileInputStream(dateiPatch)) { in.read(patchArray); }

			// The i >= 2 guard means both bytes checked before a position are patch bytes already
			// copied, so the first two patch bytes are never replaced; e.g. patch FC 0F 00 ends as
			// FC 0F 03.
			for(int i = 0; i < patchArray.length; i++)
			{
				firmArray[i+Adresse] = patchArray[i];

				// PinkPatch: a 0x00 byte following 0xFC 0x0F is replaced by 0x03
				if(bPinkPatch && i >= 2 && firmArray[i+Adresse-2] == (byte)0xFC && firmArray[i+Adresse-1] == 0x0F && firmArray[i+Adresse] == 0x00)
					firmArray[i+Adresse] = 0x03;
			}

			// Overwrites the firmware file in place with the full modified array; the patch file
			// is only read.
			try(FileOutputStream out = new FileOutputStream(dateiFirm)) { out.write(firmArray); }

			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Ok, " + patchArray.length + " Bytes geschrieben", "Patch", JOptionPane.INFORMATION_MESSAGE);
			return true;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException has to be caught before its superclass IOException, or this
			// branch would be unreachable and fail to compile.
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler, Datei nicht gefunden", "Patch", JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler, Datei im Zugriff?", "Patch", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	};

	/**
	 * Always saves the offset list, but saves a path only when it is longer than three characters,
	 * so an empty field leaves the stored path unchanged; then asks the Config to persist.
	 */
	public void SchreibeConfig()
	{
		cfg.setAdressen(sAdressen);

		if(FirmwareFile.getText().length() > 3)
			cfg.setFirmware(FirmwareFile.getText());

		if(MergeFile.getText().length() > 3)
			cfg.setPatch(MergeFile.getText());

		cfg.SchreibeConfig();
	}

	/**
	 * Returns false only when no Config was given; otherwise it loads the offsets and copies
	 * stored paths longer than one character into the fields.
	 */
	public boolean LadeConfig()
	{
		if(cfg == null)	return false;
		sAdressen = cfg.getAdressen();
		// The shown combo box gets the stored offsets, so a tab switch lists offsets added since.
		Adresse.setModel(new DefaultComboBoxModel(sAdressen.toArray()));

		if(cfg.getFirmware().length() > 1) FirmwareFile.setText(cfg.getFirmware());
		if(cfg.getPatch().length() > 1) MergeFile.setText(cfg.getPatch());

		return true;
	}

	public Config getCfg() {
		return cfg;
	}
}
