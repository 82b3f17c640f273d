/*
 * Tests the test generators the builder can run in place of the project's own tests.
 * generatorProject takes the Counter project from BertBuilderTest and stores properties that turn
 * default tests off and one generator on. BertBuilderTest.save then triggers a build, and the
 * tests check the generated test source and the diff log. One test runs the view's Reset action
 * and follows BertPlugin.ignore across two saves.
 */
package org.evdatec.bertplugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.evdatec.bertplugin.BertPlugin;
import org.evdatec.bertplugin.tests.InWorkbench;
import org.evdatec.bertplugin.tests.Projects;
import org.evdatec.bertplugin.tests.UI;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InWorkbench.class)
public class GeneratedTestsTest {

	/** The Counter project with only the named generator on, as the property page stores it. */
	static IProject generatorProject(String name, String generator) throws Exception {
		IProject project = BertBuilderTest.counterProject(name);
		// With usedefault false, the project's own CounterTest is not run. Only the generator
		// stored on the next line is.
		project.setPersistentProperty(new QualifiedName("", "usedefault"), "false");
		project.setPersistentProperty(new QualifiedName("", generator), "true");
		// The value "4" matches the four generated test methods that the randoop tests expect
		// after a normal save.
		project.setPersistentProperty(new QualifiedName("", "randoopntc"), "4");
		return project;
	}

	static int testMethods(IProject project) throws Exception {
		// Splitting on "@Test" gives one more piece than there are occurrences; "a@Testb@Testc"
		// gives three pieces, so 2. If the text ended in "@Test", the dropped trailing piece would
		// make the count one short.
		return Projects.read(project, "version/randoop/RandoopTest.java").split("@Test").length - 1;
	}

	@Test
	public void randoopTestsOfTheChangedClassShowTheDifference() throws Exception {
		IProject project = generatorProject("Generated", "randoop");
		BertBuilderTest.save(project, "return 1;", "return 2;");
		assertEquals(4, testMethods(project));
		// The generated source holds the assertion with the new return value 2, as a comment.
		assertTrue(Projects.read(project, "version/randoop/RandoopTest.java").contains("//assertEquals(2, var1);"));
		String log = Projects.read(project, "version/XMLOut/log.xmlDiff.txt");
		// (?s) lets .* run across lines. test\d+ matches whichever numbered generated method
		// exercised value.
		assertTrue(log, log.matches("(?s).*/out-Counter\\.value\\.retval\\.RandoopTest\\.test\\d+\n"
				+ "      java.lang.Integer.value: Version 1 - 1, Version 2 - 2\n.*"));
		// The project's own tests were not run, so CounterTest never appears in the log.
		assertFalse(log, log.contains("CounterTest"));
	}

	@Test
	public void resetMakesTheNextRandoopRunAQuickOne() throws Exception {
		IProject project = generatorProject("Quick", "randoop");
		UI.sync(() -> {
			BertView view = (BertView) UI.page().showView(BertView.ID);
			// Reset is found among the view's toolbar items by its action text and run on the UI
			// thread.
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (item instanceof ActionContributionItem && "Reset".equals(((ActionContributionItem) item).getAction().getText())) {
					((ActionContributionItem) item).getAction().run();
				}
			}
			return null;
		});
		assertTrue(BertPlugin.ignore);
		BertBuilderTest.save(project, "return 1;", "return 2;");
		// The first save after Reset gives a generated class with one test method and clears the
		// flag.
		assertEquals(1, testMethods(project));
		assertFalse(BertPlugin.ignore);
		BertBuilderTest.save(project, "return 1;", "return 3;");
		// The next save is a normal run again, with four methods.
		assertEquals(4, testMethods(project));
	}

	@Test
	public void testfulTestsFromGenTestsRunOnBothVersions() throws Exception {
		IProject project = generatorProject("Testful", "testful");
		BertBuilderTest.save(project, "return 1;", "return 2;");
		// The testful generator writes its test class to the project's genTests folder.
		assertTrue(Projects.read(project, "genTests/CounterTestfulTest.java").contains("new Counter()"));
		String log = Projects.read(project, "version/XMLOut/log.xmlDiff.txt");
		assertTrue(log, log.matches("(?s).*/out-Counter\\.value\\.retval\\.CounterTestfulTest\\.test\\d+\n"
				+ "      java.lang.Integer.value: Version 1 - 1, Version 2 - 2\n.*"));
	}
}
