/*
 * Tests the Bert property page on a project: the options it stores as persistent properties, the
 * nature it sets or removes with Use Bert Tool, and its Restore Defaults. Each test opens the page
 * through the workbench's property dialog, changes widgets as a click would, and reads the stored
 * values back from the project.
 */
package org.evdatec.bertplugin.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.evdatec.bertplugin.tests.InWorkbench;
import org.evdatec.bertplugin.tests.Projects;
import org.evdatec.bertplugin.tests.UI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InWorkbench.class)
public class BertPropertyPageTest {

	private Shell openPage(final IProject project) throws Exception {
		// Opened with async since the dialog's open blocks until it closes; openPage then waits
		// for the shell titled after the project.
		UI.async(() -> PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(),
				project, "org.evdatec.bertplugin.properties.BertPropertyPage", null, null).open());
		return UI.shell("Properties for " + project.getName());
	}

	/** Types into the text field that stands next to the button or label with this text. */
	private void type(final Shell shell, final String neighbour, final int offset, final String text) {
		UI.sync(() -> {
			// Going two parents up from the Use Bert Tool box reaches the page's sections, and
			// each section is searched for a button or label with the neighbour's text.
			Control[] siblings = UI.button(shell, "Use Bert Tool").getParent().getParent().getChildren();
			for (Control section : siblings) {
				if (section instanceof org.eclipse.swt.widgets.Composite) {
					Control[] children = ((org.eclipse.swt.widgets.Composite) section).getChildren();
					for (int i = 0; i < children.length; i++) {
						// The text field sits at a fixed offset from its neighbour: -1 for the
						// field before the Browse button, 1 for the one after the Max num test
						// cases label.
						if (children[i] instanceof Button && ((Button) children[i]).getText().equals(neighbour)
								|| children[i] instanceof org.eclipse.swt.widgets.Label
										&& ((org.eclipse.swt.widgets.Label) children[i]).getText().equals(neighbour)) {
							((Text) children[i + offset]).setText(text);
							// The Callable needs a value; returning null ends the search.
							return null;
						}
					}
				}
			}
			// Thrown inside UI.sync, so the test sees it wrapped in a RuntimeException.
			throw new AssertionError("no field beside " + neighbour);
		});
	}

	private String property(IProject project, String key) throws Exception {
		// Keys are read with an empty qualifier, the same one the defaults test uses to preset
		// them.
		return project.getPersistentProperty(new QualifiedName("", key));
	}

	@Test
	public void okStoresTheOptionsAndTheNature() throws Exception {
		IProject project = Projects.create("Props");
		Projects.write(project, "src/C.java", "class C {}");
		Shell shell = openPage(project);
		assertFalse(UI.sync(() -> UI.button(shell, "Use Bert Tool").getSelection()));
		UI.press(shell, "Use Bert Tool", true);
		UI.press(shell, "Use Randoop Generator", true);
		UI.press(shell, "Use existing test cases", false);
		UI.press(shell, "Use specific test case (debug)", true);
		type(shell, "Browse", -1, "/tmp/extra");
		type(shell, "Max num test cases", 1, "12");
		UI.press(shell, "Apply and Close", null);
		UI.closed(shell);

		assertTrue(project.hasNature(Projects.NATURE));
		assertTrue(Projects.hasBuilder(project));
		assertTrue(new File(project.getLocation().toFile(), "version/new/C.java").isFile());
		assertEquals("true", property(project, "randoop"));
		assertEquals("false", property(project, "testful"));
		assertEquals("false", property(project, "usedefault"));
		assertEquals("true", property(project, "useextra"));
		assertEquals("12", property(project, "randoopntc"));
		assertEquals("/tmp/extra", property(project, "extrapath"));

		// shown again as stored; unchecking the tool removes the nature
		Shell again = openPage(project);
		assertTrue(UI.sync(() -> UI.button(again, "Use Bert Tool").getSelection()));
		assertTrue(UI.sync(() -> UI.button(again, "Use Randoop Generator").getSelection()));
		UI.press(again, "Use Bert Tool", false);
		UI.press(again, "Apply and Close", null);
		UI.closed(again);
		assertFalse(project.hasNature(Projects.NATURE));
		assertFalse(Projects.hasBuilder(project));
	}

	@Test
	public void restoreDefaultsShowsTheDefaultsThatOkStores() throws Exception {
		IProject project = Projects.create("Defaults");
		// The project starts with the nature and two non-default values, so both Cancel and
		// Restore Defaults have something to change.
		Projects.addNature(project);
		project.setPersistentProperty(new QualifiedName("", "randoop"), "true");
		project.setPersistentProperty(new QualifiedName("", "extrapath"), "/somewhere");
		// Cancel after Restore Defaults leaves the project as it was
		Shell shell = openPage(project);
		UI.press(shell, "Restore Defaults", null);
		assertFalse(UI.sync(() -> UI.button(shell, "Use Randoop Generator").getSelection()));
		UI.press(shell, "Cancel", null);
		UI.closed(shell);
		assertTrue(project.hasNature(Projects.NATURE));
		assertEquals("true", property(project, "randoop"));
		assertEquals("/somewhere", property(project, "extrapath"));

		Shell again = openPage(project);
		UI.press(again, "Restore Defaults", null);
		// Applying the defaults stores all of them: no generators, default tests on, no extra
		// tests, 40 test cases and an empty path. The nature is removed as well.
		UI.press(again, "Apply and Close", null);
		UI.closed(again);
		assertFalse(project.hasNature(Projects.NATURE));
		assertEquals("false", property(project, "randoop"));
		assertEquals("false", property(project, "testful"));
		assertEquals("true", property(project, "usedefault"));
		assertEquals("false", property(project, "useextra"));
		assertEquals("40", property(project, "randoopntc"));
		assertEquals("", property(project, "extrapath"));
	}
}
