/*
 * Holds program settings that are read from and written to a line-based key=value text file whose
 * path is given at construction. LadeConfig fills the fields from that file, the setters change
 * them in memory, and SchreibeConfig rewrites the whole file from the current fields. The JFrame
 * is kept only as the parent for dialogs. Callers should run LadeConfig first and then check
 * fileOk, because a fresh object has empty values and fileok set to false.
 */
package AlsaVel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Config {
	
	/**
	 * Adresse entries. After LadeConfig the first element is always an empty string, followed by
	 * the distinct addresses from the file.
	 */
	private ArrayList<String> cfgAdressen = new ArrayList<String>();
	private String cfgFirmware = "";
	private String cfgPatch = "";
	private String cfgPatchOrdner = "";
	private String cfgBilderOrdner = "";
	private String cfgSchema = "";
	
	private String cfgFile = "";
	private JFrame instanz = null;
	
	/**
	 * Set by LadeConfig: true only when the file was opened and read to the end without an
	 * IOException.
	 */
	private boolean fileok = false;
	
	
	public Config(String Configdatei, JFrame instanz)
	{
		cfgFile = Configdatei;
		this.instanz = instanz;
	}
	
	public void SchreibeConfig() {
		File configDatei = new File(cfgFile);
		try {
			// createNewFile makes an empty file when none exists, so canWrite can be checked on a
			// path that did not exist yet. The FileWriter below then replaces the whole content.
			configDatei.createNewFile();
			if ( configDatei.canWrite() == false)
			{
				JOptionPane.showMessageDialog(instanz, "Konnte Configdatei nicht schreiben", "Patch", JOptionPane.ERROR_MESSAGE);
				return;
			}
			BufferedWriter out = new BufferedWriter(new FileWriter(configDatei));

			for (int i=0; i < cfgAdressen.size(); i++)
			{
				// Blank addresses, such as the empty first entry that LadeConfig inserts, are not
				// written.
				if (cfgAdressen.get(i).trim().length() > 0 )
					out.write("Adresse=" + cfgAdressen.get(i) + "\n");
			}
			
			// Values of three characters or fewer are left out, so an empty or very short setting
			// disappears from the file.
			if ( cfgFirmware.length() > 3 )
				out.write("Firmware=" +cfgFirmware + "\n");

			if ( cfgPatch.length() > 3 )
				out.write("Patch=" + cfgPatch + "\n");
			
			if ( cfgPatchOrdner.length() > 3 )
				out.write("Patchordner=" + cfgPatchOrdner + "\n");
			
			if ( cfgBilderOrdner.length() > 3 )
				out.write("Bilderordner=" + cfgBilderOrdner + "\n");
			
			if ( cfgSchema.length() > 3 )
				out.write("Schema=" + cfgSchema + "\n");
			
			out.close();
		}
		catch (IOException e) {}
	}
	
	public void LadeConfig(){
		// The list is replaced even when reading fails, which leaves just the empty placeholder.
		cfgAdressen = new ArrayList<>();
		cfgAdressen.add("");
			
		File dateiFirm = new File(cfgFile);
		
		try {
				BufferedReader in = new BufferedReader(new FileReader(dateiFirm));
				String zeile = "";

				while (zeile != null){
					zeile = in.readLine();
					// Leerzeilen und mit "/" beginnende Kommentarzeilen überspringen
					if (zeile != null && !zeile.startsWith("/") && zeile.length() >= 1){
						// Keys are matched as prefixes that include the "=", so "Patchordner="
						// never matches the "Patch=" branch. The value is cut at the fixed prefix
						// length, e.g. "Schema=a.xml" gives "a.xml".
						if (zeile.startsWith("Adresse=")){
							String tmp = (zeile.substring(8));
							// Empty values and values already in the list are skipped.
							if (tmp.length() > 0 && cfgAdressen.contains(tmp) == false) {
								cfgAdressen.add(tmp.trim());
							}
								
						}else if (zeile.startsWith("Firmware=")){
								cfgFirmware = zeile.substring(9).trim();
						} else if (zeile.startsWith("Patch=")){
								cfgPatch = zeile.substring(6).trim();
						} else if (zeile.startsWith("Patchordner=")){
								cfgPatchOrdner = zeile.substring(12).trim();
						} else if (zeile.startsWith("Bilderordner=")){
								cfgBilderOrdner = zeile.substring(13).trim();
						} else if (zeile.startsWith("Schema=")){
								cfgSchema = zeile.substring(7).trim();
						}
					}
				}
					
				in.close();
					
				fileok = true;
				
			} catch (IOException e) {
					fileok = false;
			}
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller act on this configuration.
	 */
	public ArrayList<String> getAdressen() {	return cfgAdressen;	}
	public void setAdressen(ArrayList<String> adr) {
		if (adr != null)
			cfgAdressen = adr;
	}
	
	public String getPatch() {	return cfgPatch;	}
	/**
	 * The setters ignore null and empty input, so a value cannot be cleared through them.
	 */
	public void setPatch(String patch) { 
		if (patch != null && patch.length() > 0)
			cfgPatch = patch;
	}
	
	public String getFirmware() { return cfgFirmware; }
	public void setFirmware(String fw) {
		if (fw != null && fw.length() > 0)
			cfgFirmware = fw;
	}
	
	public String getSchema() { return cfgSchema; }
	public void setSchema(String schema) {
		if (schema != null && schema.length() > 0)
			cfgSchema = schema;
	}
	
	public String getBilderordner() { return cfgBilderOrdner; }
	public void setBilderordner(String ordner) {
		if (ordner != null && ordner.length() > 0)
			cfgBilderOrdner = ordner;
	}
	
	public String getPatchordner() { return cfgPatchOrdner; }
	public void setPatchordner(String ordner) {
		if (ordner != null && ordner.length() > 0)
			cfgPatchOrdner = ordner;
	}
	
	public String getFilename() { return cfgFile; }
	
	public boolean fileOk() {return fileok; }
	
	public JFrame getInstanz() { return instanz; }
	
}
