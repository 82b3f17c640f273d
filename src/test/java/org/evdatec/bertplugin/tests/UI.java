package org.evdatec.bertplugin.tests;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Drives the workbench from the test thread: work on the UI thread, waiting for shells, finding
 * and pressing widgets the way a user's click does.
 */
public class UI {

	@SuppressWarnings("unchecked")
	public static <T> T sync(final Callable<T> call) {
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		if (error[0] != null) {
			throw new RuntimeException(error[0]);
		}
		return (T) result[0];
	}

	/** Runnables started by async that have not returned yet. */
	private static final AtomicInteger running = new AtomicInteger();

	public static void async(final Runnable runnable) {
		running.incrementAndGet();
		Display.getDefault().asyncExec(() -> {
			try {
				runnable.run();
			} finally {
				running.decrementAndGet();
			}
		});
	}

	public static IWorkbenchPage page() {
		return sync(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage());
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The open shell with this title, once it shows. */
	public static Shell shell(final String title) throws InterruptedException {
		final Shell[] found = new Shell[1];
		waitFor("shell " + title, () -> sync(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
					found[0] = shell;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Waits until the dialog closed and the code that opened it has gone on to its end. */
	public static void closed(final Shell shell) throws InterruptedException {
		waitFor("closing " + shell, () -> sync(() -> shell.isDisposed()));
		waitFor("the opener's end", () -> running.get() == 0);
	}

	/** The first button under the composite whose label is text (mnemonics ignored). */
	public static Button button(Composite composite, String text) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && text.equals(((Button) control).getText().replace("&", ""))) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = button((Composite) control, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** Sets a check box or presses a push button of the shell, as a click does. */
	public static void press(final Shell shell, final String text, final Boolean checked) {
		sync(() -> {
			Button button = button(shell, text);
			if (button == null) {
				throw new AssertionError("no button " + text);
			}
			if (checked != null) {
				button.setSelection(checked);
			}
			fire(button, SWT.Selection);
			return null;
		});
	}

	public static void fire(Widget widget, int type) {
		Event event = new Event();
		event.widget = widget;
		widget.notifyListeners(type, event);
	}
}
