/*
 * Checks that the main window builds its tabs and fills its text fields from the config file
 * written by TestHilfe.starte. A second start, after the file TestHilfe.DLL has been created, must
 * add a fourth tab titled Handy.
 */
package AlsaVel;

import static org.junit.Assert.assertEquals;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class AlsaVel_2Test {

	@After
	public void aufraeumen() {
		TestHilfe.aufraeumen();
	}

	@Test
	public void startZeigtTabsMitWertenAusDerConfig() throws Exception {
		JTabbedPane tabs = TestHilfe.starte("Firmware=/fw/handy.cla\nPatchordner=/fw/patches\nSchema=/fw/schema.xml\n");
		assertEquals(3, tabs.getTabCount());
		assertEquals("Merge", tabs.getTitleAt(0));
		assertEquals("MultiMerge", tabs.getTitleAt(1));
		assertEquals("ColorMerge", tabs.getTitleAt(2));
		// Field indices count depth first over the whole tab pane, not per tab, so 3 and 7 reach
		// into later tabs.
		assertEquals("/fw/handy.cla", TestHilfe.finde(tabs, JTextField.class, 0).getText());
		assertEquals("/fw/patches", TestHilfe.finde(tabs, JTextField.class, 3).getText());
		assertEquals("/fw/schema.xml", TestHilfe.finde(tabs, JTextField.class, 7).getText());

		TestHilfe.DLL.createNewFile();
		// null writes no new config, so the file from the first start stays in place until
		// aufraeumen deletes it.
		tabs = TestHilfe.starte(null);
		assertEquals(4, tabs.getTabCount());
		assertEquals("Handy", tabs.getTitleAt(3));
	}
}
