/*
 * Checks how dumpObjectState names its files. Nothing is written until setDumpTestCase names a
 * test case, and the test case is then appended to the given path. Repeated dumps under one name
 * get ".1", ".2" suffixes, and a new test case starts fresh names. The static test-case state is
 * shared by every test in the JVM, so the first test clears visitedName by reflection.
 */
package velnedex.statedump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import velnedex.Tools;

public class dumpObjectStateTest {

	@Test
	public void nothingIsWrittenBeforeATestCaseIsNamed() throws Exception {
		// as in a fresh JVM, where no instrumented test named itself yet
		Field visited = dumpObjectState.class.getDeclaredField("visitedName");
		visited.setAccessible(true);
		// visitedName is static, so set takes null as its target.
		visited.set(null, null);
		File dir = Tools.tempDir();
		dumpObjectState.dumpObjectStateToFile(1, 0, dir + "/out-A.m.retval");
		dumpObjectState.dumpExceptionToFile(new RuntimeException(), dir + "/out-A.m.state");
		// Neither call, including the exception dump, created a file.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void laterDumpsOfOneNameAreNumberedAndExceptionsNameTheirClass() throws Exception {
		File dir = Tools.tempDir();
		dumpObjectState.setDumpTestCase("ATest.testM");
		// Three dumps share one path: the first gets the plain name, the second ".1" and the
		// exception ".2".
		dumpObjectState.dumpObjectStateToFile("first", 0, dir + "/out-A.m.state");
		dumpObjectState.dumpObjectStateToFile("second", 0, dir + "/out-A.m.state");
		dumpObjectState.dumpExceptionToFile(new IllegalArgumentException(), dir + "/out-A.m.state");
		assertTrue(Tools.read(new File(dir, "out-A.m.state.ATest.testM")).contains("<className>java.lang.String</className>"));
		assertTrue(new File(dir, "out-A.m.state.ATest.testM.1").exists());
		assertTrue(Tools.read(new File(dir, "out-A.m.state.ATest.testM.2"))
				.contains("<className>java.lang.IllegalArgumentException</className>"));
		// a new test case starts the numbering over
		dumpObjectState.setDumpTestCase("ATest.testN");
		dumpObjectState.dumpObjectStateToFile("third", 0, dir + "/out-A.m.state");
		// The dump under ATest.testN gets its own unnumbered file, so three files from testM plus
		// one make 4.
		assertEquals(4, dir.list().length);
	}
}
