package AlsaVel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;

/**
 * Starts the program in the test's working directory, finds its components, clicks them, and
 * answers the dialogs it opens (JOptionPane with yes, the colour chooser with
 * {@link #farbe}, the file chooser with {@link #datei}), noting each message.
 */
class TestHilfe {

	static final File CFG = new File("FirmwareToolz.cfg");
	static final File DLL = new File("rxtxSerial.dll");

	static final List<String> meldungen = Collections.synchronizedList(new ArrayList<String>());
	static volatile Color farbe = Color.BLACK;
	static volatile File datei = null;

	static {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(30);
					EventQueue.invokeAndWait(TestHilfe::beantworteDialoge);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void beantworteDialoge() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JDialog d = (JDialog) w;
			JOptionPane pane = finde(d, JOptionPane.class, 0);
			if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
				meldungen.add(String.valueOf(pane.getMessage()));
				pane.setValue(JOptionPane.YES_OPTION);
			}
			JColorChooser chooser = finde(d, JColorChooser.class, 0);
			if (chooser != null) {
				chooser.setColor(farbe);
				d.getRootPane().getDefaultButton().doClick();
			}
			JFileChooser dateiwahl = finde(d, JFileChooser.class, 0);
			if (dateiwahl != null) {
				dateiwahl.setSelectedFile(datei);
				dateiwahl.approveSelection();
			}
		}
	}

	/** Writes the config (null: none) and starts the window as main does; returns its tabs. */
	static JTabbedPane starte(String cfg) throws Exception {
		if (cfg != null)
			Files.writeString(CFG.toPath(), cfg);
		meldungen.clear();
		return finde(new AlsaVel_2(), JTabbedPane.class, 0);
	}

	static void aufraeumen() {
		for (Frame f : Frame.getFrames())
			f.dispose();
		CFG.delete();
		DLL.delete();
	}

	/** The n-th component of the type below c, depth first, or null. */
	static <T> T finde(Container c, Class<T> typ, int n) {
		List<T> gefunden = new ArrayList<T>();
		sammle(c, typ, gefunden);
		return n < gefunden.size() ? gefunden.get(n) : null;
	}

	private static <T> void sammle(Container c, Class<T> typ, List<T> gefunden) {
		for (Component k : c.getComponents()) {
			if (typ.isInstance(k))
				gefunden.add(typ.cast(k));
			// the text field of an editable combo box and the arrows of a scroll bar are not the panel's own
			if (k instanceof Container && !(k instanceof JComboBox) && !(k instanceof JScrollBar))
				sammle((Container) k, typ, gefunden);
		}
	}

	/** A mouse click with the button, on the event thread; returns once the click was handled. */
	static void klick(Component c, int button) throws Exception {
		EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, button)));
	}

	static void klick(Component c) throws Exception {
		klick(c, MouseEvent.BUTTON1);
	}
}
