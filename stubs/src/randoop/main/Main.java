/*
 * Stand-in, not the real Randoop (stubs/, see the README): answers the command line BertBuilder
 * gives,
 *   java -cp CLASSPATH randoop.main.Main gentests --testclass=C ... --inputlimit=N --randomseed=S --junit-output-dir=DIR
 * by writing DIR/RandoopTest.java with at most N JUnit tests of the classes, the same ones for the
 * same seed (stubs.TestWriter).
 */
package randoop.main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.TestWriter;

public class Main {

	public static void main(String[] args) throws Exception {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		int limit = 100;
		long seed = 0;
		String dir = null;
		for (String arg : args) {
			String value = arg.substring(arg.indexOf('=') + 1);
			if (arg.startsWith("--testclass=")) {
				classes.add(Class.forName(value));
			} else if (arg.startsWith("--inputlimit=")) {
				limit = Integer.parseInt(value);
			} else if (arg.startsWith("--randomseed=")) {
				seed = Long.parseLong(value);
			} else if (arg.startsWith("--junit-output-dir=")) {
				dir = value;
			}
		}
		if (args.length == 0 || !args[0].equals("gentests") || classes.isEmpty() || dir == null) {
			System.err.println("Usage: randoop.main.Main gentests --testclass=CLASS ... [--inputlimit=N] [--randomseed=S] --junit-output-dir=DIR");
			System.exit(1);
		}
		int count = new TestWriter(seed).write(new File(dir), "RandoopTest", classes, limit);
		System.out.println("Wrote " + count + " tests to " + dir + "/RandoopTest.java");
	}
}
