/*
 * Compiles a JUnit class whose two test methods each call the state dump, rewrites it with
 * JUnitInstrumentForTestCase, and runs the rewritten class under JUnitCore. The test then checks
 * that each dump file name ends with the test class and method that made it, and that a log was
 * written into the dump folder.
 */
package velnedex.instrumenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import velnedex.Tools;

public class JUnitInstrumentForTestCaseTest {

	@Test
	public void eachTestMethodNamesItselfToTheDumps() throws Exception {
		File dumps = Tools.tempDir();
		// Each probe writes to dumps/probe; the rewritten methods add the ".SampleTest.testOne" or
		// ".SampleTest.testTwo" suffix.
		String probe = "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(\"x\", 0, \"" + dumps + "/probe\");";
		File classes = Tools.compile("SampleTest.java", "public class SampleTest {\n"
				+ "\t@org.junit.Test public void testOne() { " + probe + " }\n"
				+ "\t@org.junit.Test public void testTwo() { " + probe + " }\n}\n");
		File out = Tools.tempDir();
		// The arguments are the class name, the output folder and the dump folder, with the
		// compiled folder as both working folder and class path.
		Tools.java(classes, classes, "velnedex.instrumenter.JUnitInstrumentForTestCase", "SampleTest", out.getPath(), dumps.getPath());
		assertEquals(0, Tools.exitCode);
		// Running from out with out on the class path loads the rewritten SampleTest, not the
		// compiled one.
		String run = Tools.java(out, out, "org.junit.runner.JUnitCore", "SampleTest");
		assertTrue(run, run.contains("OK (2 tests)"));
		assertTrue(new File(dumps, "probe.SampleTest.testOne").exists());
		assertTrue(new File(dumps, "probe.SampleTest.testTwo").exists());
		assertTrue(new File(dumps, "log.velnedex.testcase.txt").exists());
	}
}
