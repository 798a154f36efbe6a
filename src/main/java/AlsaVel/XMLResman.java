/*
 * Reads byte-change entries from the patchdata/changes section of an XML file. Each complete entry
 * keeps its offset, original and patched values as strings. The constructor runs parsePatche and
 * stores its result, which getOK reports. getPatches returns the entries as "offset|from|to"
 * strings.
 */
package AlsaVel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XMLResman {
    /**
     * The offset is kept as text after the prefix is stripped and is never converted to a number.
     */
    public class PatchData {
        private String sAdresse;
        private String sOriginal;
        private String sGepatcht;
        
        public PatchData(String adresse, String original, String patch) {
            sAdresse = adresse;
            sOriginal = original;
            sGepatcht = patch;
        }
        
        public String toString() {
            return sAdresse+"|"+sOriginal+"|"+sGepatcht;
        }
    }
    
    /**
     * Created once per object and only appended to, so calling parsePatche again adds to the
     * entries already read.
     */
    private ArrayList<PatchData> listPatches = new ArrayList<PatchData>();
    private boolean bOk = false;
	
	public XMLResman(String Dateiname) {
	    bOk = parsePatche(Dateiname);
	}

    public boolean parsePatche(String datei) {
        SAXBuilder builder = new SAXBuilder();
        // keine externen Entities nachladen
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document xml = null;
        try {
            xml = builder.build(datei);
        } catch (JDOMException e1) {
            // A parse or read error prints the message and reports false; the list stays as it
            // was.
            System.out.println("XML JDom Exception: "+e1.getMessage());
            return false;
        } catch (IOException e1) {
            System.out.println("XML JDom Exception: "+e1.getMessage());
            return false;
        }
        Element root = xml.getRootElement();
        
        // A file without patchdata or changes still counts as success, with no entries added.
        if (xml != null && root.getChild("patchdata") != null && root.getChild("patchdata").getChild("changes") != null) {
            String adresse = "";
            String from = "";
            String to = "";
            @SuppressWarnings("unchecked")
            List<Element> patches = root.getChild("patchdata").getChild("changes").getChildren();
            for (int i = 0; i < patches.size(); i++) {
                Element patch = patches.get(i);
                adresse = patch.getAttributeValue("offset");
                from = patch.getAttributeValue("from");
                to = patch.getAttributeValue("to");
                // An entry missing any of the three attributes is skipped silently rather than
                // failing the whole parse.
                if (adresse != null && from != null && to != null) {
                    // For example, "0x1f00" is stored as "1f00". The remaining text is not checked
                    // to be hex.
                    if (adresse.startsWith("0x") || adresse.startsWith("0X")) {
                        adresse = adresse.substring(2);
                    }
                    listPatches.add(new PatchData(adresse,from,to));
                    System.out.println(adresse+" "+from+" "+to);
                }
            }
            return true;
        } else {
            return true;
        }
    }

	public ArrayList<String> getPatches() {
	    // Never null: after a failed parse it returns whatever entries exist, so only getOK tells
	    // failure apart from an empty changes section.
	    ArrayList<String> sPatches = new ArrayList<String>();
	    for (int i = 0; i < listPatches.size(); i++) {
            sPatches.add(""+listPatches.get(i));
        }
	    return sPatches;
	}

	public boolean getOK() {
        return bOk;
    }

}
