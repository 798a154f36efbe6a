/*
 * Builds the main window: one Config is loaded from a settings file and handed to the merge,
 * multi-merge and color-merge panels, which become the first three tabs, plus a serial phone tab
 * when the serial native library file exists in the working directory. Switching tabs makes the
 * newly selected merge panel reload its settings from that shared Config, so values saved by one
 * tab show up in the next.
 */
package AlsaVel;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlsaVel_2  extends JFrame{

	/**
	 * Holds this frame and is passed to Config, whose getInstanz() the panels use as the parent of
	 * their dialogs.
	 */
	JFrame instanz = null;
	private static final long serialVersionUID = 1L;
	
	private JTabbedPane Tabs = null;
	private Config cfg = null;
	private FirmwareMerge fm = null;
	private FirmwareMultiMerge fmm = null;
	private FirmwareColorMerge fcm = null;
	private HandyHack hh = null;
	
	private final String sVersion = "FirmwareToolZ 1.42";

	public AlsaVel_2(){

		try {
			// Set before any component is built so every tab takes the system style; on failure
			// only the trace is printed and the default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		instanz = this;

		Tabs = new JTabbedPane(); 
		cfg = new Config("FirmwareToolz.cfg",instanz);
		// Settings are loaded before any panel is built, since each panel receives this same
		// Config.
		cfg.LadeConfig();
		
		fm = new FirmwareMerge(cfg);
		JPanel fm_panel = fm.GetPanel();
		
		fmm = new FirmwareMultiMerge(cfg);
		JPanel fmm_panel = fmm.GetPanel();
		
		fcm = new FirmwareColorMerge(cfg);
		JPanel fcm_panel = fcm.GetPanel();
		
		Tabs.add("Merge", fm_panel);
		Tabs.add("MultiMerge", fmm_panel);
		Tabs.add("ColorMerge", fcm_panel);
		
		/* Handy tab only if the serial library is present */
		if (new File("rxtxSerial.dll").exists()) {
		
			// The phone tab is only created here, so hh stays null without the library file; the
			// tab listener never touches it.
			hh = new HandyHack(cfg);
			JPanel hh_panel = hh.GetPanel();
			Tabs.add("Handy", hh_panel);
		}
		
		getContentPane().add(Tabs);

		/*
		 * Global Operations
		 */
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setBounds(200, 30, 320, 430);
		this.setResizable(false);
		this.setVisible(true);
		this.setTitle(sVersion);

		/* Panewechsel ? */
		Tabs.addChangeListener(new ChangeListener() {
			
			// Indices follow the order of the add calls (0 Merge, 1 MultiMerge, 2 ColorMerge); the
			// phone tab at index 3 triggers no reload.
			public void stateChanged(ChangeEvent e) {
				/* get the index of the tab */		
				int tabindex = Tabs.getSelectedIndex();
				/* enter the according funktion */
				if(tabindex == 0) {
					fm.LadeConfig();
				} else if (tabindex == 1) {
					// The directory view is refreshed only when the reload reports success.
					if(fmm.LadeConfig() == true) {
						fmm.UpdateDirectory();
					}
				}
				if(tabindex == 2) {
					fcm.LadeConfig();
				}
			}
		});

	}

	public static void main(String[] args) {
		new AlsaVel_2();

	}
	
}
