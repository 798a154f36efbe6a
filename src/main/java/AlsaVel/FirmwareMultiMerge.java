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

/**
 * Panel zum Patchen der Firmware (alle Patches im Ordner durchprobieren)
 *
 */

public class FirmwareMultiMerge extends JFrame{

    /**
     * GetDirectory fills this list and the Merge button reads it. It holds bare file names without
     * the folder.
     */
    private ArrayList<String> sDateinamen = new ArrayList<String>();
    private Config cfg = null;
    
    private static final long serialVersionUID = 1L;

    private final JTextField FirmwareFile = new JTextField("");
    private final JButton FirmwareFileChooser = new JButton("?"); 

    private final JLabel Label1 = new JLabel("Patchordner");
    private final JLabel Label2 = new JLabel("Firmware");
    private final JLabel Label3 = new JLabel("gefundene Patches:");					

    private final JComboBox Dateinamen = new JComboBox();
    private final JTextField PatchOrdner = new JTextField("");
    private final JButton PatchOrdnerChooser = new JButton("?");
    private final JTextField AnzahlPatches = new JTextField("0");

    private final JButton Merge = new JButton("Merge!");
    private final JButton X = new JButton("Schliessen");
    
    
    /**
     * Diese Klasse benötigt ein Config Object
     * @param conf
     */
    public FirmwareMultiMerge(Config conf) {
    	// The fields are filled from the config before the panel is built. A null config leaves
    	// them empty.
    	cfg = conf;
    	LadeConfig();
	}
    
    
    /**
     * Baut das Panel mit allen Bedienelementen auf
     * @return das fertige Panel
     */
    
    public JPanel GetPanel() {            
        JPanel panel = new JPanel();
        
        FirmwareFile.setBounds(10, 35, 230, 20);
        FirmwareFileChooser.setBounds(250, 35, 50, 20);
        FirmwareFileChooser.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){
                JFileChooser chooser = new JFileChooser();
                chooser.addChoosableFileFilter(new Filter());
                int returnVal = chooser.showOpenDialog(getParent());
		  if( returnVal==JFileChooser.APPROVE_OPTION ){
			  //Der Benutzer hat sich für eine Datei entschieden:
                        FirmwareFile.setText(chooser.getSelectedFile().toString());	
		   }
            }});
        
        Label1.setBounds(10, 50, 200, 40);
        Label2.setBounds(10, 5, 80, 40);
        Label3.setBounds(10, 120, 120, 20);

        AnzahlPatches.setBounds(130, 120, 40, 20);
        AnzahlPatches.setEditable(false);

        PatchOrdner.setBounds(10, 80, 230, 20);
        PatchOrdnerChooser.setBounds(250, 80, 50, 20);
        PatchOrdnerChooser.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // The chooser starts in the stored folder only when the field holds more than 3
                // characters.
                if( PatchOrdner.getText().trim().length() > 3 )  chooser.setCurrentDirectory(new File(PatchOrdner.getText().trim()));
                if( chooser.showOpenDialog(getParent()) == JFileChooser.APPROVE_OPTION ){
                	
			  //Der Benutzer hat sich für einen Dateiordner entschieden:
			  int filecounter=GetDirectory(chooser.getSelectedFile().toString());
			  // A folder is only taken over into the field when it holds at least one patch.
			  if( filecounter>0 ){
				  PatchOrdner.setText(chooser.getSelectedFile().toString());	
                    AnzahlPatches.setText("" + filecounter);	
			  }
			  // Otherwise the list is read again from the folder still shown.
			  else UpdateDirectory();
		   }
            }});
        
        Merge.setBounds(100, 160, 100, 20);
        Merge.addMouseListener(new MouseAdapter() {
        	
        	
			public void mouseClicked(MouseEvent e){
				// Both the firmware path and the patch folder must be filled, or nothing happens.
				if( FirmwareFile.getText().length() < 1 ) return;
				if( PatchOrdner.getText().length() < 1 ) return;
				
				boolean patchok=false;
				String sAdrHex = "";
				String sVerzeichnisDatei = "";
				int patchcounter=0;
				for (int i=0;i<sDateinamen.size();i++){
					sVerzeichnisDatei=sDateinamen.get(i);
					sAdrHex = sDateinamen.get(i);
					
					// The file name minus its extension is the hex address, e.g. "1A2B.patch"
					// gives "1A2B", parsed below as 0x1A2B = 6699. A .smp name keeps its
					// extension, so the check below can pick the resman path.
					if( sAdrHex.endsWith(".patch")) sAdrHex = sAdrHex.substring(0,sAdrHex.length()-6);
					else if( sAdrHex.endsWith(".ani")) sAdrHex = sAdrHex.substring(0,sAdrHex.length()-4);
					else if( sAdrHex.endsWith(".orig")) sAdrHex = sAdrHex.substring(0,sAdrHex.length()-5);
					else if( sAdrHex.endsWith(".smp")) sAdrHex=sVerzeichnisDatei;
					else continue;
					
					try{
						boolean bErfolg = false;
						if( sAdrHex.endsWith(".smp")){
							XMLResman res= new XMLResman(PatchOrdner.getText().trim() + File.separator + sAdrHex);
							if(!res.getOK()){
								JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Konnte Resman Patch nicht parsen (evtl. russ. Zeichen im Dateinamen?)", "Patch", JOptionPane.ERROR_MESSAGE);
								continue;
							}
							ArrayList<String> ps = res.getPatches();
							if( PatchFirmwareString(FirmwareFile.getText(), ps ) ){
								bErfolg=true;
							}
						}else{
							if( PatchFirmware(FirmwareFile.getText(), Integer.parseInt(sAdrHex,16), sVerzeichnisDatei) ){
								bErfolg=true;
							}
						}
						if( bErfolg ){
							patchok=true;
							patchcounter++;
						}
					} catch( NoClassDefFoundError ex ){
						JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: XML Library nicht gefunden", "Patch", JOptionPane.ERROR_MESSAGE);
						return;
					} catch( NumberFormatException ex ){
						JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Ungültige Hexadresse", "Patch", JOptionPane.ERROR_MESSAGE);
					}
				}
				// The paths are written back to the config only if at least one patch succeeded.
				if( patchok ) SchreibeConfig();
				// The total counts every collected name, including files that were skipped or
				// failed.
				JOptionPane.showMessageDialog(getCfg().getInstanz(), patchcounter + " von "+sDateinamen.size()+" Patches wurden erfolgreich gemerged", "Patch", JOptionPane.INFORMATION_MESSAGE);
				return;
			}});
        
        panel.add(X);
        panel.add(Label1);
        panel.add(Label2);
        panel.add(Label3);
        panel.add(Dateinamen);
        
        
        panel.add(FirmwareFile);
        panel.add(FirmwareFileChooser);
        panel.add(PatchOrdner);
        panel.add(PatchOrdnerChooser);
        panel.add(AnzahlPatches);
        panel.add(Merge);

        //Config laden
        if( LadeConfig() ){
        	UpdateDirectory();
        }
        
        // With no layout manager, the setBounds positions above decide where each control appears.
        panel.setLayout(null); 
        
        return panel;
    }
    
    /**
     * Ermittelt alle in Frage kommenden Dateien im Verzeichnis
     * hierbei wird der Dateiname auf eine gültige Hex Adresse und die Dateiendung geprüft
     */
    public void UpdateDirectory(){
    	//Ermittelte Dateien
    	int filecounter=this.GetDirectory(PatchOrdner.getText());
    	if( filecounter>0 )
    	  AnzahlPatches.setText(""+filecounter);
    }
    
    /**
     * Schreibt eine Patchdatei an die angegebene Adresse in die Firmware
     * @param DateiFirmware
     * @param Adresse int
     * @param DateiPatch
     * @return true wenn ok
     */
    boolean PatchFirmware( String DateiFirmware, int Adresse, String DateiPatch ){
    	
    	boolean bPinkPatch = false;
    	
    	//Dateisystem 
    	File dateiFirm = new File(DateiFirmware.trim());
    	if( !dateiFirm.canRead() ){
    		JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Kann nicht von Firmware Datei \""+ DateiFirmware + "\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	File dateiPatch = new File(PatchOrdner.getText() + File.separator + DateiPatch.trim());
		// Accepted addresses run from 0 up to the file length less the patch length.
		if( Adresse + dateiPatch.length() > dateiFirm.length() || Adresse < 0 ){
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Adresse ungültig\nAdresse="+Adresse+"\nDateigrösse="+dateiFirm.length()+"\nPatch="+DateiPatch, "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}
    	if( !dateiPatch.canRead() ){
    		JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Kann nicht von Patch Datei \""+ DateiPatch + "\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	
    	//Falls ani, nachfragen, ob PinkPatch aktiviert werden soll
    	if( DateiPatch.toLowerCase().endsWith(".ani") ){
    		int confirm = JOptionPane.showConfirmDialog(getCfg().getInstanz(), "Es wird ein .ani-Bild gemerged.\nSoll der PinkPatch aktiviert werden?", "Patch", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
    		switch(confirm){
    			case JOptionPane.YES_OPTION: bPinkPatch = true; break;
    			case JOptionPane.NO_OPTION: bPinkPatch = false; break;
    			// Cancel or closing the dialog skips this patch, and it is not counted as merged.
    			case JOptionPane.CANCEL_OPTION: return false;
    			default: return false;
    		}
    	}
    	
    	byte[] firmArray = new byte[(int)dateiFirm.length()];
    	byte[] patchArray = new byte[(int)dateiPatch.length()];
    	int i;
    	
    	try {
			//Daten Einlesen
			try( FileInputStream in = new FileInputStream(dateiFirm) ){ in.read(firmArray); }
			try( FileInputStream in = new FileInputStream(dateiPatch) ){ in.read(patchArray); }
			//beliebig viele Bilder mergen. Patch an Adressposition in Firmware einfügen
			for(i=0;i<patchArray.length;i++){
				firmArray[i+Adresse]=patchArray[i];
				if( bPinkPatch ){
					// i >= 2 keeps the two earlier bytes inside this patch. A run FC 0F 00 is
					// stored as FC 0F 03.
					if( i >= 2 )
						if( firmArray[i+Adresse-2] == (byte)(0xfc) )
							if( firmArray[i+Adresse-1] == 0x0f )
								if( firmArray[i+Adresse] == 0x00 )
									firmArray[i+Adresse] = 0x03;	//PinkFix
				}
			}
			
			//Daten raus. Änderungen über einander
			try( FileOutputStream out = new FileOutputStream(dateiFirm) ){ out.write(firmArray); }

		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler, Datei nicht gefunden", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler, Datei im Zugriff?", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
    	return true;
    }
    
    /**
     * 
     * @param DateiFirmware
     * @param patchdaten Array (ArrayList) mit Hexadresse|Bytecounter|Hexdaten
     * @return true wenn ok
     */
    boolean PatchFirmwareString( String DateiFirmware, ArrayList<String> patchdaten ){
    	
    	//Dateisystem
    	File dateiFirm = new File(DateiFirmware.trim());
    	if( !dateiFirm.canRead() ){
    		JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Kann nicht von Firmware Datei \""+ DateiFirmware + "\" lesen", "Patch", JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    	
    	byte[] firmArray = new byte[(int)dateiFirm.length()];
    	int i;
    	try {
			//Daten Einlesen
			try( FileInputStream in = new FileInputStream(dateiFirm) ){ in.read(firmArray); }
			//beliebig viele Bilder mergen. Patch an Adressposition in Firmware einfügen
			
			byte[] patchArray = null;
			String[] patch = null;
			String sTmp = "";
			int iAdresse = -1;
			int iTmp = 0;
			
			// Entries are applied in list order, so a later entry overwrites an earlier one at the
			// same address.
			for( int iPatches=0; iPatches < patchdaten.size(); iPatches++ ){
				// split takes a regex, so the pipe must be escaped. Only the first field (address)
				// and the last field (hex data) are used.
				patch=patchdaten.get(iPatches).split("\\|");
				
				//Prüfe Adresse
				iAdresse = Integer.parseInt(patch[0], 16);
				// All entries go into the in-memory array and the file is written once at the end.
				// An invalid address, or data running past the end, leaves the file unchanged. A
				// NumberFormatException from a bad entry, such as an odd number of hex digits,
				// propagates to the caller with the file also unchanged.
				if( iAdresse + patch[patch.length-1].length()/2 > dateiFirm.length() || iAdresse < 0 ){
					JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler: Adresse ungültig\nAdresse="+iAdresse+"\nDateigrösse="+dateiFirm.length(), "Patch", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				//wir haben byte doppelt so viele Hexziffern
				// Two hex digits make one byte, e.g. "0AFF" gives {0x0A, (byte)0xFF = -1}. The
				// byte cast keeps the low 8 bits.
				if( patch[patch.length-1].length()%2 != 0 ) throw new NumberFormatException(patch[patch.length-1]);
				patchArray = new byte[patch[patch.length-1].length()/2];
				for( i=0; i<patch[patch.length-1].length();i+=2){
					sTmp = patch[patch.length-1].substring(i,i+2);
					iTmp = Integer.parseInt(sTmp, 16);
					//Einträge zu jeweils 8Bit sind hoffentlich vorzeichenlos!!!!
					patchArray[i/2]=(byte) iTmp;
				}
				for(i=0;i<patchArray.length;i++)
					firmArray[i+iAdresse]=patchArray[i];
			}
			

			//Daten raus. Änderungen über einander
			try( FileOutputStream out = new FileOutputStream(dateiFirm) ){ out.write(firmArray); }

		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler, Firmware Datei nicht gefunden", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(getCfg().getInstanz(), "Fehler, Firmware Datei im Zugriff?", "Patch", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
    	return true;
    }
    
    
    /**
     * Schreibt die gepflegten Optionen in eine Datei
     *
     */
    public void SchreibeConfig(){
		// Values of 3 characters or fewer are not stored, so the old config entries are kept.
		if( FirmwareFile.getText().length() > 3) cfg.setFirmware(FirmwareFile.getText());
		if( PatchOrdner.getText().length() > 3 ) cfg.setPatchordner(PatchOrdner.getText());
		cfg.SchreibeConfig();
    }
    
    /**
     * Übernimmt die gespeicherten Optionen aus der Config
     * 
     * @return true wenn ok
     */
    public boolean LadeConfig(){
    	if( cfg==null ) return false;
    	// Only config values longer than 1 character replace the field contents.
    	if( cfg.getFirmware().length()>1) FirmwareFile.setText(cfg.getFirmware());
    	if( cfg.getPatchordner().length()>1) PatchOrdner.setText(cfg.getPatchordner());
    	return true;
    }
    
    /**
     * Class Filter 
     * eigener Filter zum Lesen von Firmwaredateien (.cla)
     */
    class Filter extends FileFilter  
    {  
        //Nur Verzeichnisse und .cla-Dateien werden akzeptiert....  
      public boolean accept(File datei) //Eine Methode von FileFilter... 
        {  
          String filename = datei.getName(); //....muss überschrieben werden   
                 // Directories must pass so the user can navigate. The .cla match is
                 // case-sensitive.
                 if (! filename.endsWith(".cla") && ! datei.isDirectory()) {  
                     return false;  
                  }  
                  return true;  
        }  
      
      public String getDescription() //und natürlich auch diese 
        {  
            return "Firmwaredateien (*.cla)";    
        }  
      }  
    
    /**
     * Sammelt alle Patchdateien des Verzeichnisses in sDateinamen
     * @param dir
     * @return Anzahl der gefundenen Patchdateien
     */
    public int GetDirectory(String dir) {
    	if( dir.trim().length() < 1 ) return 0;
    	// The list is replaced before the checks below, so a missing or empty folder leaves it
    	// empty. An empty dir string returns earlier and keeps the old list.
    	sDateinamen = new ArrayList<String>(); 
    	int iFileCounter = 0;
    	String Filecheck = "";
        File fOrdner = new File(dir);
        if(!fOrdner.isDirectory()){
              return 0; //Verzeichnis gibt nicht
        }
       File[] fDateien = fOrdner.listFiles();
       if( fDateien.length < 1 ) return 0;  //Verzeichnis ist leer
       for(int i=0;i<fDateien.length;++i){
        	 if( fDateien[i].getName().endsWith(".patch") ) Filecheck=fDateien[i].getName().substring(0,fDateien[i].getName().length()-6);
        	 else if( fDateien[i].getName().endsWith(".ani") ) Filecheck=fDateien[i].getName().substring(0,fDateien[i].getName().length()-4);
        	 else if( fDateien[i].getName().endsWith(".orig") ) Filecheck=fDateien[i].getName().substring(0,fDateien[i].getName().length()-5);
        	 else if( fDateien[i].getName().endsWith(".smp") ) Filecheck=fDateien[i].getName();
        	 else continue;
        	 //check auf gültige Hex Adresse
        	 try {
        	     // Names without a hex address are skipped, except .smp files, which carry their
        	     // addresses inside.
        	     Integer.parseInt(Filecheck, 16);
        	 }catch (NumberFormatException ex) {
        		 if( !Filecheck.endsWith(".smp") ) continue;
        	 };
        	 // Only regular files are counted, so a folder named like a patch is left out.
        	 if( fDateien[i].isFile() ){
                ++iFileCounter;
                sDateinamen.add(fDateien[i].getName());
        	 }
       }
       return iFileCounter;
    }
    
    public Config getCfg() {
    	return cfg;
    }

}
