/*
 * Lets Surefire run a workbench test class by launching a second JVM with Equinox and reading back
 * a results file. run uses the bert.test.class property to tell which side it is on. launch builds
 * a private configuration and workspace under target/workbench/<class>, starts the framework,
 * polls for the file TestStartup writes and parses it into a map from method name to PASS or a
 * failure text, which run turns into JUnit events.
 */
package org.evdatec.bertplugin.tests;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside a real Eclipse workbench. Outside the workbench (under Surefire) it
 * starts target/eclipse the way the start command does, with this test bundle added and a fresh
 * workspace, and reports the results TestStartup wrote there; inside, it runs the class as usual.
 */
public class InWorkbench extends BlockJUnit4ClassRunner {

	public InWorkbench(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	public void run(RunNotifier notifier) {
		// Inside the launched workbench the property is set, so the class runs as ordinary JUnit
		// tests.
		if (System.getProperty(TestStartup.CLASS_PROPERTY) != null) {
			super.run(notifier);
			return;
		}
		Map<String, String> results;
		try {
			results = launch(getTestClass().getJavaClass().getName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (FrameworkMethod method : getChildren()) {
			notifier.fireTestStarted(describeChild(method));
			String result = results.get(method.getName());
			// A method with no line in the file, for instance after a crash or the timeout, is
			// reported as failed.
			if (result == null) {
				result = "the workbench reported no result (see target/workbench)";
			}
			if (!result.equals("PASS")) {
				notifier.fireTestFailure(new Failure(describeChild(method), new AssertionError(result)));
			}
			notifier.fireTestFinished(describeChild(method));
		}
	}

	private Map<String, String> launch(String className) throws IOException, InterruptedException {
		File target = new File("target").getAbsoluteFile();
		File dir = new File(target, "workbench/" + className);
		File configuration = new File(dir, "configuration");
		File workspace = new File(dir, "workspace");
		File resultFile = new File(dir, "results.txt");
		deleteTree(dir);
		configuration.mkdirs();
		String config = new String(Files.readAllBytes(new File(target, "eclipse/configuration/config.ini").toPath()));
		// Appends the test classes folder as a bundle to the osgi.bundles line: osgi.bundles=a,b
		// becomes osgi.bundles=a,b,reference:file:<target>/test-classes/.
		config = config.replaceFirst("(osgi.bundles=[^\n]*)", "$1,reference:file:" + new File(target, "test-classes").getPath() + "/");
		Files.write(new File(configuration, "config.ini").toPath(), config.getBytes());
		// The framework jar is the first file in eclipse/plugins whose name starts with
		// org.eclipse.osgi-.
		File osgi = new File(target, "eclipse/plugins").listFiles((d, n) -> n.startsWith("org.eclipse.osgi-"))[0];
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-D" + TestStartup.CLASS_PROPERTY + "=" + className,
				"-D" + TestStartup.RESULTS_PROPERTY + "=" + resultFile.getPath(),
				"-jar", osgi.getPath(), "-configuration", configuration.getPath(), "-data", workspace.getPath(), "-consoleLog");
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "console.log"));
		Process process = pb.start();
		// the framework may outlive the closed workbench: results ending in END are complete
		for (int i = 0; i < 900 && process.isAlive(); i++) {
			// Polls once a second for at most 900 seconds; a complete file gives the process up to
			// 20 more seconds to exit before it is killed.
			if (resultFile.exists() && new String(Files.readAllBytes(resultFile.toPath())).endsWith("END\n")) {
				process.waitFor(20, TimeUnit.SECONDS);
				break;
			}
			Thread.sleep(1000);
		}
		process.destroyForcibly();
		Map<String, String> results = new HashMap<String, String>();
		if (resultFile.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(resultFile));
			String line, last = null;
			// Each result line starts with the outcome and then the method name, and lines
			// starting with a space continue the last one. So FAIL x followed by one trace line
			// gives x the value FAIL, a newline and that line.
			while ((line = br.readLine()) != null) {
				if (line.equals("END")) {
					break;
				} else if (line.startsWith(" ") && last != null) {
					results.put(last, results.get(last) + "\n" + line);
				} else {
					last = line.substring(line.indexOf(' ') + 1);
					results.put(last, line.substring(0, line.indexOf(' ')));
				}
			}
			br.close();
		}
		return results;
	}

	/**
	 * Deletes depth-first, so each folder is already empty when its own delete runs.
	 */
	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
