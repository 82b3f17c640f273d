/*
 * Stand-in, not the real Testful (testful.jar of stubs/, see the README): answers
 *   java -jar testful.jar -dir PROJECT -cut CLASS
 * by writing JUnit tests of CLASS, loaded from PROJECT/bin, to PROJECT/genTests/<Class>TestfulTest.java
 * (stubs.TestWriter, 10 tests, a fixed seed).
 */
package testful;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import stubs.TestWriter;

public class Testful {

	public static void main(String[] args) throws Exception {
		String dir = null, cut = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-dir")) {
				dir = args[i + 1];
			} else if (args[i].equals("-cut")) {
				cut = args[i + 1];
			}
		}
		if (dir == null || cut == null) {
			System.err.println("Usage: java -jar testful.jar -dir PROJECT -cut CLASS");
			System.exit(1);
		}
		ClassLoader loader = new URLClassLoader(new URL[] { new File(dir, "bin").toURI().toURL() });
		Class<?> c = Class.forName(cut, true, loader);
		String testClass = c.getSimpleName() + "TestfulTest";
		int count = new TestWriter(0).write(new File(dir, "genTests"), testClass, Collections.<Class<?>>singletonList(c), 10);
		System.out.println("Wrote " + count + " tests to " + dir + "/genTests/" + testClass + ".java");
	}
}
