/*
 * Runs XMLdriver as a program on two hand-written dumps and checks its difference report. The
 * report has a "File: " header with the old dump's path, then one line per added, changed or
 * removed field, each indented six spaces. With the fourth argument true the report goes to
 * log.xmlDiff.txt in the folder named by the third argument; with false it is printed.
 */
package velnedex.xmlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import velnedex.Tools;

public class XMLdriverTest {

	/**
	 * Builds a dump of class p.C with one int field for each name and value pair.
	 */
	static String dump(String... fields) {
		String dump = "<state>\n <class>\n  <className>p.C</className>\n";
		for (int i = 0; i < fields.length; i += 2) {
			dump += "   <field>\n    <name>" + fields[i] + "</name>\n    <type>int</type>\n    <f_value>" + fields[i + 1]
					+ "</f_value>\n   </field>\n";
		}
		return dump + " </class>\n</state>\n";
	}

	@Test
	public void fieldDifferencesGoToTheLogFileOrTheConsole() throws Exception {
		File dir = Tools.tempDir();
		Files.write(new File(dir, "old").toPath(), dump("kept", "1", "changed", "2", "gone", "3").getBytes());
		Files.write(new File(dir, "new").toPath(), dump("kept", "1", "changed", "5", "born", "4").getBytes());
		// kept is 1 in both and gives no line. changed goes from 2 to 5, gone exists only in the
		// old dump and born only in the new one.
		String expected = "      p.C.born has been added.\n      p.C.changed: Version 1 - 2, Version 2 - 5\n"
				+ "      p.C.gone has been removed.\n";
		Tools.java(dir, dir, "velnedex.xmlParser.XMLdriver", dir + "/old", dir + "/new", dir.getPath(), "true");
		assertEquals("File: " + dir + "/old\n" + expected, Tools.read(new File(dir, "log.xmlDiff.txt")));
		String console = Tools.java(dir, dir, "velnedex.xmlParser.XMLdriver", dir + "/old", dir + "/new", dir.getPath(), "false");
		// endsWith allows other console output before the report.
		assertTrue(console, console.endsWith("File: " + dir + "/old\n" + expected));
		// an output folder that isn't there ends the run with that cause
		String missing = Tools.java(dir, dir, "velnedex.xmlParser.XMLdriver", dir + "/old", dir + "/new", dir + "/none", "true");
		// The run must fail with FileNotFoundException from the missing folder and a non-zero exit
		// code, not with a NullPointerException.
		assertTrue(missing, missing.contains("FileNotFoundException") && !missing.contains("NullPointerException"));
		assertTrue(Tools.exitCode != 0);
	}
}
