/*
 * Tests the Select Projects action end to end in a running workbench. It opens the dialog from the
 * Bert menu, sets check boxes and presses OK or Cancel, then checks each project's nature, its
 * builder and the files copied under version/new.
 */
package org.evdatec.bertplugin.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.evdatec.bertplugin.tests.InWorkbench;
import org.evdatec.bertplugin.tests.Projects;
import org.evdatec.bertplugin.tests.UI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InWorkbench.class)
public class SelectProjectActionDelegateTest {

	/** Runs Bert > Select Projects... from the workbench menu and waits for its dialog. */
	private Shell openDialog() throws Exception {
		// Started with async because running the action opens a modal dialog and does not return
		// until it closes; the test then finds the dialog by its title.
		UI.async(() -> {
			IMenuManager menu = ((WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getMenuManager();
			// action set items come wrapped
			IMenuManager bert = (IMenuManager) ((SubContributionItem) menu.find("bertMenu")).getInnerItem();
			IContributionItem item = bert.find("org.evdatec.bertplugin.actions.SelectProjectAction");
			((ActionContributionItem) ((SubContributionItem) item).getInnerItem()).getAction().run();
		});
		return UI.shell("Select Projects");
	}

	/**
	 * Resolves a path in the project's folder on disk, so files the plug-in writes there are seen
	 * without a workspace refresh.
	 */
	private File location(IProject project, String path) {
		return new File(project.getLocation().toFile(), path);
	}

	@Test
	public void okSetsTheNatureOfCheckedProjectsAndSnapshotsThem() throws Exception {
		IProject chosen = Projects.create("Chosen");
		Projects.write(chosen, "src/a/A.java", "package a; class A {}");
		Projects.write(chosen, "bin/a/A.class", "not really a class");
		Projects.write(chosen, "readme.txt", "not copied");
		// a closed project, listed before the watched one, leaves it checked
		Projects.create("Closed").close(null);
		IProject dropped = Projects.create("Dropped");
		Projects.addNature(dropped);
		assertTrue(Projects.hasBuilder(dropped));

		Shell dialog = openDialog();
		// The starting checks follow the nature: Dropped has it, Chosen does not.
		assertTrue(UI.sync(() -> UI.button(dialog, "Dropped").getSelection()));
		assertFalse(UI.sync(() -> UI.button(dialog, "Chosen").getSelection()));
		UI.press(dialog, "Chosen", true);
		UI.press(dialog, "Dropped", false);
		UI.press(dialog, "OK", null);
		// Also waiting for the action's end makes sure the nature changes and the copy are done
		// before the asserts.
		UI.closed(dialog);

		assertTrue(chosen.hasNature(Projects.NATURE));
		assertTrue(Projects.hasBuilder(chosen));
		assertTrue(location(chosen, "version/new/a/A.java").isFile());
		assertTrue(location(chosen, "version/new/a/A.class").isFile());
		assertFalse(location(chosen, "version/new/readme.txt").exists());
		assertFalse(dropped.hasNature(Projects.NATURE));
		assertFalse(Projects.hasBuilder(dropped));

		// a second snapshot leaves version/ out of itself
		Shell again = openDialog();
		UI.press(again, "OK", null);
		UI.closed(again);
		assertTrue(location(chosen, "version/new/a/A.java").isFile());
		assertFalse(location(chosen, "version/new/version").exists());
	}

	@Test
	public void cancelChangesNothing() throws Exception {
		IProject project = Projects.create("Untouched");
		Projects.write(project, "src/B.java", "class B {}");
		Shell dialog = openDialog();
		assertNotNull(UI.sync(() -> UI.button(dialog, "Untouched")));
		UI.press(dialog, "Untouched", true);
		UI.press(dialog, "Cancel", null);
		UI.closed(dialog);
		assertFalse(project.hasNature(Projects.NATURE));
		assertFalse(location(project, "version").exists());
	}
}
