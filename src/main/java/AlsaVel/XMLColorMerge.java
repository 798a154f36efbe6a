/*
 * Reads an XML file of patch entries nested three levels deep and turns each entry into an integer
 * address and a file name. The constructor parses only when the file is readable. parsePatche
 * fills listPatches and sets bOk. getPatches then returns the entries as "address|file" strings,
 * or null when parsing did not succeed.
 */
package AlsaVel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XMLColorMerge {
    /**
     * Holds the parsed address as an int, so toString prints it in decimal: an attribute of "0x1A"
     * prints as "26|name".
     */
    public class PatchData {
        private int iAdresse;
        private String sDateiname;
        
        public PatchData(int adresse, String dateiname) {
            iAdresse = adresse;
            sDateiname = dateiname;
        }
        
        public String toString() {
            return iAdresse+"|"+sDateiname;
        }
    }
    
    /**
     * Stays null when the constructor skips an unreadable file, which is why getPatches checks bOk
     * before touching it.
     */
    private ArrayList<PatchData> listPatches = null;
    private boolean bOk = false;
	
	public XMLColorMerge(String Dateiname) {
	    File dateicheck = new File(Dateiname);
	    // An unreadable or missing file is never parsed, so bOk stays false and getPatches returns
	    // null.
	    if (dateicheck.canRead()) {
	        parsePatche(Dateiname);
	    }
	}

	@SuppressWarnings("unchecked")
    public void parsePatche(String datei) {
    	// A fresh list on each call, so parsing again replaces the entries. On failure, entries
    	// read before the bad one remain but are hidden behind bOk.
    	listPatches = new ArrayList<PatchData>();
    	// einlesen

        SAXBuilder builder = new SAXBuilder();
        // keine externen Entities nachladen
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document xml = null;
		try {
			xml = builder.build(datei);
		} catch (JDOMException e1) {
            bOk = false;
            return;
		} catch (IOException e1) {
            bOk = false;
            return;
		}
		Element root = xml.getRootElement();

		List<Element> farbschemas = root.getChildren();
		String tmpString = "";
		// Every child of the root counts as a scheme, every child of a scheme as a group, and
		// every child of a group as an entry; element names are not checked.
		for (int s = 0; s < farbschemas.size(); s++) {
			Element farbschema = farbschemas.get(s);
			List<Element> Gruppen = farbschema.getChildren();
			for (int g = 0; g < Gruppen.size(); g++) {
				Element gruppe = Gruppen.get(g);
				List<Element> Files = gruppe.getChildren();
				for (int f = 0; f < Files.size(); f++) {
					Element file = Files.get(f);

					// A missing address reads as "", so it fails like a non-hex one: the whole file
					// fails, as on a parse error.
					tmpString = file.getAttributeValue("adresse", "");
                    // Only a "0x" or "0X" prefix is removed; the rest must parse in base 16, so
                    // "0x1f00" gives 7936.
                    if (tmpString.startsWith("0x") || tmpString.startsWith("0X")) {
                        tmpString = tmpString.substring(2);
                    }
                    try {
                        // A missing file attribute gives a null name, which toString prints as
                        // "null".
                        listPatches.add(new PatchData(Integer.parseInt(tmpString, 16), file.getAttributeValue("file")));
                    } catch (NumberFormatException e) { bOk = false; return; }
				}
			}
		}
		// Set only after all entries are read. A build or read error, or a bad address, returns
		// early with bOk still false.
		bOk = true;
    }

	public ArrayList<String> getPatches() {
	    // Null marks failure; a valid file with no entries gives an empty list instead.
	    if (!bOk) { return null; }
	    ArrayList<String> sPatches = new ArrayList<String>();
	    for (int i = 0; i < listPatches.size(); i++) {
	        sPatches.add(""+listPatches.get(i));
		}	    
	    return sPatches;
	}

}
