/*
 * Checks two startup effects in a running workbench: the workspace root folder holds bert.log with
 * the startup line, and BertView opens by its ID.
 */
package org.evdatec.bertplugin.views;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.evdatec.bertplugin.tests.InWorkbench;
import org.evdatec.bertplugin.tests.UI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InWorkbench.class)
public class BertStartupTest {

	@Test
	public void startupWritesTheLogInTheWorkspaceFolder() throws Exception {
		File log = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "bert.log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("BERT start up\n"));
	}

	@Test
	public void viewOpensByItsId() throws Exception {
		// showView returns the opened view part, which must not be null.
		assertNotNull(UI.sync(() -> UI.page().showView(BertView.ID)));
	}
}
