/*
 * End-to-end tests of the builder that run inside the workbench. Most tests create a Java project
 * holding Counter and its JUnit test, save one edit to Counter and let the build finish. They then
 * check the version/old and version/new snapshots, the diff log version/XMLOut/log.xmlDiff.txt and
 * the rows of BertView. The static helpers counterProject, save and rows are also used by
 * GeneratedTestsTest. Other tests call CopyFile directly, or open the builder's selection dialog
 * on a thread of their own and read its choices back from private fields by reflection.
 */
package org.evdatec.bertplugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.evdatec.bertplugin.tests.Projects;
import org.evdatec.bertplugin.tests.InWorkbench;
import org.evdatec.bertplugin.tests.UI;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner is InWorkbench because the tests need workspace projects and a workbench page through
 * UI.page().
 */
@RunWith(InWorkbench.class)
public class BertBuilderTest {

	/** check(), first by name, throws on a new Counter, so generated tests must leave it out. */
	static final String COUNTER = "public class Counter {\n\tprivate int count = 1;\n"
			+ "\tpublic int check() { if (count == 1) throw new IllegalStateException(); return count; }\n"
			+ "\tpublic int value() { return 1; }\n\tpublic void step() { count = count + 1; }\n}\n";
	/**
	 * Each test calls one method on a fresh Counter, where count starts at 1. Under the original
	 * source, testStep leaves count at 1 + 1 = 2, which is the "Version 1 - 2" expected in
	 * stateChangeReachesTheLogAndTheView.
	 */
	static final String COUNTER_TEST = "import org.junit.Test;\npublic class CounterTest {\n"
			+ "\t@Test public void testValue() { new Counter().value(); }\n"
			+ "\t@Test public void testStep() { new Counter().step(); }\n}\n";

	/** The project, chosen as Select Projects does, with no property stored: the project's own tests. */
	static IProject counterProject(String name) throws Exception {
		// The arguments after the name are pairs of a project-relative path and its text, so
		// Counter goes to src and its test to test.
		return Projects.javaProject(name, "src/Counter.java", COUNTER, "test/CounterTest.java", COUNTER_TEST);
	}

	/** Saves a change to src/Counter.java and waits for the builds and the view. */
	static void save(IProject project, String from, String to) throws Exception {
		// String.replace changes every occurrence of from. Each from used here occurs once in
		// COUNTER; a from that is absent writes the source back unchanged.
		Projects.write(project, "src/Counter.java", COUNTER.replace(from, to));
		Projects.build();
		UI.sync(() -> null);
	}

	/** The view's rows, each as its cells joined by "|", children indented. */
	static List<String> rows() throws Exception {
		// The work runs through UI.sync because SWT widgets may only be touched on the UI thread.
		return UI.sync(() -> {
			BertView view = (BertView) UI.page().findView(BertView.ID);
			List<String> rows = new ArrayList<String>();
			// With no view open, the result is an empty list rather than an exception.
			if (view == null) {
				return rows;
			}
			// expandAll makes the viewer create each parent's child items; before that, getItems()
			// on a collapsed item may not hold the real children.
			view.getViewer().expandAll();
			Tree tree = view.getViewer().getTree();
			// Only two levels are read. Each child gets two leading spaces, which List.toString
			// then shows as ",   Counter|..." after the separator.
			for (TreeItem item : tree.getItems()) {
				rows.add(row(item, tree.getColumnCount()));
				for (TreeItem child : item.getItems()) {
					rows.add("  " + row(child, tree.getColumnCount()));
				}
			}
			return rows;
		});
	}

	/**
	 * The cells are joined with "|" and empty cells are kept. With seven columns, a parent whose
	 * last four cells are empty reads "Counter|value (return value change)|1||||".
	 */
	static String row(TreeItem item, int columns) {
		String row = item.getText(0);
		for (int i = 1; i < columns; i++) {
			row += "|" + item.getText(i);
		}
		return row;
	}

	@Test
	public void returnValueChangeReachesTheLogAndTheView() throws Exception {
		IProject project = counterProject("Value");
		save(project, "return 1;", "return 2;");
		// The log holds the path of each old dump, then one indented line per changed field with
		// both versions' values.
		String log = Projects.read(project, "version/XMLOut/log.xmlDiff.txt");
		assertTrue(log, log.contains("/version/XMLOut/old/out-Counter.value.retval.CounterTest.testValue\n"
				+ "      java.lang.Integer.value: Version 1 - 1, Version 2 - 2\n"));
		// The old snapshot keeps the source as it was before the save, and the new one keeps the
		// saved text.
		assertTrue(Projects.read(project, "version/old/Counter.java").contains("return 1;"));
		assertTrue(Projects.read(project, "version/new/Counter.java").contains("return 2;"));
		String shown = rows().toString();
		// The child row holds the test class, the test method and the two versions' return values,
		// 1 and 2.
		assertEquals("[Counter|value (return value change)|1||||,   Counter|value|1|CounterTest|testValue|1|2]", shown);
		// a header followed by an empty line holds no difference, and the view leaves it out
		Files.write(new File(project.getLocation().toFile(), "version/XMLOut/log.xmlDiff.txt").toPath(),
				(log + "File: out-Counter.step.state.CounterTest.testStep\n\n").getBytes());
		// refresh makes the viewer read its input again after the log file was rewritten on disk.
		UI.sync(() -> {
			((BertView) UI.page().findView(BertView.ID)).getViewer().refresh();
			return null;
		});
		// The rows must be identical, so the added header with an empty body produced no row.
		assertEquals(shown, rows().toString());
	}

	/**
	 * step adds 1 in version 1 and 2 in version 2. Starting from 1, count ends at 2 and 3, which
	 * gives "Version 1 - 2, Version 2 - 3".
	 */
	@Test
	public void stateChangeReachesTheLogAndTheView() throws Exception {
		IProject project = counterProject("State");
		save(project, "count + 1", "count + 2");
		String log = Projects.read(project, "version/XMLOut/log.xmlDiff.txt");
		assertTrue(log, log.contains("/version/XMLOut/old/out-Counter.step.state.CounterTest.testStep\n"
				+ "      Counter.count: Version 1 - 2, Version 2 - 3\n"));
		assertEquals("[Counter|step (state value change: Counter.count)|1||||,   Counter|step|1|CounterTest|testStep|2|3]",
				rows().toString());
	}

	@Test
	public void addedFieldIsFoundInTheSavedSource() throws Exception {
		IProject project = counterProject("Fields");
		save(project, "private int count = 1;", "private int count = 1;\n\tprivate int extra;");
		// addedFieldList and removedFieldList are static on BertBuilder, so they are read after
		// the build that filled them. Only the new field extra differs from the old snapshot.
		assertEquals("[Counter.extra]", BertBuilder.addedFieldList.toString());
		assertTrue(BertBuilder.removedFieldList.isEmpty());
	}

	@Test
	public void firstSaveWithoutAVersionFolderTakesTheFirstSnapshot() throws Exception {
		IProject project = counterProject("NoVersion");
		// as for a project whose .project already held the nature when it was imported
		Files.walk(project.getLocation().append("version").toFile().toPath()).sorted(Comparator.reverseOrder())
				.forEach(path -> path.toFile().delete());
		// The version tree was deleted deepest path first, since reverseOrder puts children before
		// their folder and File.delete removes only empty folders. The save must still create
		// version/new.
		save(project, "return 1;", "return 2;");
		assertTrue(Projects.read(project, "version/new/Counter.java").contains("return 2;"));
	}

	@Test
	public void snapshotPathsAndTheVersionMap() throws Exception {
		// The temporary folder stands in for the workspace location passed to CopyFile.
		File dir = Files.createTempDirectory("map").toFile();
		CopyFile copyFile = new CopyFile();
		// a package that bears the project's name stays a package in the snapshot
		assertEquals(dir + "/shop/version/new/shop/Cart.java", copyFile.defineDestPath(dir + "/shop/src/shop/Cart.java", "shop", true));
		// A file not yet in the map gets version 1, and each later call for it adds one.
		assertEquals(1, copyFile.getVersionOfClass(dir + "/", "/ws/p/src/A.java"));
		assertEquals(2, copyFile.getVersionOfClass(dir + "/", "/ws/p/src/A.java"));
		// The map holds one entry per file, the path on one line and its latest version on the
		// next, so the second call left "2" rather than a second entry.
		assertEquals("/ws/p/src/A.java\n2\n", new String(Files.readAllBytes(new File(dir, "_file_version_map.txt").toPath())));
	}

	@Test
	public void compileErrorRunsNothing() throws Exception {
		IProject project = counterProject("Broken");
		// The workspace log is read before the save so that only the text this save appends is
		// checked below.
		String bertLog = Projects.read(project, "../bert.log");
		// Dropping the semicolon breaks compilation of the saved source.
		save(project, "return 1;", "return 1");
		// The old snapshot is left empty, and the new one still holds the text with "return 1;"
		// rather than the broken save.
		assertEquals("", Projects.read(project, "version/old/Counter.java"));
		assertTrue(Projects.read(project, "version/new/Counter.java").contains("return 1;"));
		// substring(bertLog.length()) keeps only the lines appended by this save; none of them may
		// record an "execute:" step.
		assertFalse(Projects.read(project, "../bert.log").substring(bertLog.length()).contains("execute:"));
	}

	@Test
	public void testsOfTheExtraFolderRunToo() throws Exception {
		// The tests live in an extra folder instead of test. The two properties stored below turn
		// that folder on and point to its compiled classes in bin/extra.
		IProject project = Projects.javaProject("Extra", "src/Counter.java", COUNTER, "extra/ExtraTest.java",
				COUNTER_TEST.replace("CounterTest", "ExtraTest"));
		project.setPersistentProperty(new QualifiedName("", "useextra"), "true");
		project.setPersistentProperty(new QualifiedName("", "extrapath"), project.getLocation().append("bin/extra").toString());
		save(project, "return 1;", "return 5;");
		String log = Projects.read(project, "version/XMLOut/log.xmlDiff.txt");
		// The log names ExtraTest, so the tests of the extra folder were run on both versions:
		// value returns 1 in version 1 and 5 in version 2.
		assertTrue(log, log.contains("out-Counter.value.retval.ExtraTest.testValue\n"
				+ "      java.lang.Integer.value: Version 1 - 1, Version 2 - 5\n"));
	}

	@Test
	public void doubleClickWritesAndOpensTheCompareFile() throws Exception {
		IProject project = counterProject("Click");
		save(project, "return 1;", "return 3;");
		UI.sync(() -> {
			Tree tree = ((BertView) UI.page().findView(BertView.ID)).getViewer().getTree();
			// Item 0's first child is the test row "Counter|value|...|CounterTest|testValue|...".
			tree.setSelection(tree.getItem(0).getItem(0));
			// SWT.DefaultSelection is the event SWT sends for a double click or Enter on a tree
			// item.
			UI.fire(tree, SWT.DefaultSelection);
			return null;
		});
		// The compare file's name joins the class, method, test class and test method with
		// underscores under the XML_xmlCompare_ prefix.
		String compare = Projects.read(project, "version/XMLOut/XML_xmlCompare_Counter_value_CounterTest_testValue.txt");
		assertTrue(compare, compare.startsWith("File: " + project.getLocation()
				+ "/version/XMLOut/old/out-Counter.value.retval.CounterTest.testValue\n"
				+ "      java.lang.Integer.value: Version 1 - 1, Version 2 - 3\n"));
		// The editor opened on the compare file is the active one afterwards.
		assertEquals("XML_xmlCompare_Counter_value_CounterTest_testValue.txt",
				UI.sync(() -> UI.page().getActiveEditor().getEditorInput().getName()));
	}

	@Test
	public void selectionDialogLeavesTheExtraFolderChoiceInTheBuilder() throws Exception {
		final BertBuilder builder = new BertBuilder();
		// openTestCaseSelectionDialog does not return until the dialog closes, so it runs on its
		// own thread while this one finds and drives the shell.
		Thread opener = new Thread(() -> builder.openTestCaseSelectionDialog());
		opener.start();
		Shell shell = UI.shell("Test Case Selection");
		UI.press(shell, "Use Extra Class", true);
		UI.sync(() -> {
			// The path field is the Text that shares a parent with the Browse button.
			for (org.eclipse.swt.widgets.Control control : UI.button(shell, "Browse").getParent().getChildren()) {
				if (control instanceof Text) {
					((Text) control).setText("/tmp/more-tests");
				}
			}
			return null;
		});
		UI.press(shell, "OK", null);
		// The join is bounded at sixty seconds so that a dialog that never closes cannot hold the
		// run forever. The fields are read after the thread ends.
		opener.join(60000);
		assertEquals(true, field(builder, "useExtraTestFolder"));
		assertEquals("/tmp/more-tests", field(builder, "extraTestPath"));
	}

	/**
	 * getDeclaredField finds only fields declared by BertBuilder itself, and setAccessible lets
	 * the test read private ones.
	 */
	private Object field(Object object, String name) throws Exception {
		Field field = BertBuilder.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
