/*
 * Stand-in, not the real Testful instrumenter (instrumenter.jar of stubs/, see the README): answers
 *   java -jar instrumenter.jar -dir PROJECT CLASS
 * the preparation step BertBuilder runs before testful.jar and whose output it does not read, by
 * checking that the class is in PROJECT/bin and saying so.
 */
package testful;

import java.io.File;

public class Instrumenter {

	public static void main(String[] args) {
		if (args.length != 3 || !args[0].equals("-dir")) {
			System.err.println("Usage: java -jar instrumenter.jar -dir PROJECT CLASS");
			System.exit(1);
		}
		File classFile = new File(args[1], "bin/" + args[2].replace('.', '/') + ".class");
		if (!classFile.isFile()) {
			System.err.println(args[2] + ": no " + classFile);
			System.exit(1);
		}
		System.out.println(args[2] + ": found " + classFile + ", ready for test generation");
	}
}
