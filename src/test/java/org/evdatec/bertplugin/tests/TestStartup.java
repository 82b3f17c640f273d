/*
 * Runs a test class inside the workbench that the launcher started and reports each test in a file
 * that InWorkbench reads. Each line is PASS or FAIL followed by the method name, a failure's trace
 * follows on lines indented by one space, and END closes a complete run.
 */
package org.evdatec.bertplugin.tests;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.evdatec.bertplugin.views.BertStartup;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Started with the workbench: when -Dbert.test.class names a test class, runs it once the
 * plug-in's own start-up has run, writes each test's result to the file named by
 * -Dbert.test.results and closes the workbench.
 */
public class TestStartup implements IStartup {

	static final String CLASS_PROPERTY = "bert.test.class";
	static final String RESULTS_PROPERTY = "bert.test.results";

	public void earlyStartup() {
		String className = System.getProperty(CLASS_PROPERTY);
		if (className == null) {
			return;
		}
		try {
			final PrintWriter out = new PrintWriter(new FileWriter(System.getProperty(RESULTS_PROPERTY)));
			// Waits up to 60 seconds, 600 times 100 ms, for the plug-in's start-up to set its log.
			for (int i = 0; i < 600 && BertStartup.log == null; i++) {
				Thread.sleep(100);
			}
			JUnitCore core = new JUnitCore();
			core.addListener(new RunListener() {
				private boolean failed;

				public void testStarted(Description description) {
					// Reset for each test, so only a failure in the current test holds back its
					// PASS line.
					failed = false;
				}

				public void testFailure(Failure failure) {
					failed = true;
					StringWriter trace = new StringWriter();
					failure.getException().printStackTrace(new PrintWriter(trace));
					out.println("FAIL " + failure.getDescription().getMethodName());
					// Each trace line gets a leading space, so the reader attaches it to the FAIL
					// line.
					out.println(" " + trace.toString().replace("\n", "\n "));
				}

				public void testFinished(Description description) {
					if (!failed) {
						out.println("PASS " + description.getMethodName());
					}
				}
			});
			core.run(Class.forName(className));
			out.println("END");
			out.close();
		} catch (IOException | InterruptedException | ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Closing is posted to the UI thread and happens even after an error, so a failed run
		// still closes the workbench.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				PlatformUI.getWorkbench().close();
			}
		});
	}
}
