package velnedex.instrumenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

import velnedex.Tools;
import velnedex.statedump.dumpObjectState;

public class JUnitInstrumenterTest {

	static final String ACCOUNT = "public class Account {\n"
			+ "\tprivate int balance;\n"
			+ "\tpublic int deposit(String note, int amount) { balance += amount; return balance; }\n"
			+ "\tpublic int withdraw(int amount) { if (amount > balance) throw new IllegalStateException(\"no\"); return balance -= amount; }\n"
			+ "}\n";

	/** Loads the written class beside the test's own dumpObjectState. */
	static Class<?> load(File out, File classes, String name) throws Exception {
		return new URLClassLoader(new URL[] { out.toURI().toURL(), classes.toURI().toURL() },
				JUnitInstrumenterTest.class.getClassLoader()).loadClass(name);
	}

	@Test
	public void writtenClassDumpsReturnValueReceiverAndParameters() throws Exception {
		File classes = Tools.compile("Account.java", ACCOUNT);
		File out = Tools.tempDir(), dumps = Tools.tempDir();
		Tools.java(classes, classes, "velnedex.instrumenter.JUnitInstrumenter", "Account", out.getPath(), dumps.getPath(), "1", "0");
		assertEquals(0, Tools.exitCode);
		Class<?> account = load(out, classes, "Account");
		Object o = account.getConstructor().newInstance();
		dumpObjectState.setDumpTestCase("AccountTest.testDeposit");
		account.getMethod("deposit", String.class, int.class).invoke(o, "first", 7);
		String retval = Tools.read(new File(dumps, "out-Account.deposit.retval.AccountTest.testDeposit"));
		assertTrue(retval, retval.contains("<className>java.lang.Integer</className>") && retval.contains("<name>value</name>"));
		assertTrue(retval, retval.contains("<f_value>7</f_value>"));
		String state = Tools.read(new File(dumps, "out-Account.deposit.state.AccountTest.testDeposit"));
		assertTrue(state, state.contains("<name>balance</name>") && state.contains("<f_value>7</f_value>"));
		String param = Tools.read(new File(dumps, "out-Account.deposit.param.AccountTest.testDeposit"));
		assertTrue(param, param.contains("<className>java.lang.String</className>"));
		// the log goes beside the dump folder
		assertTrue(new File(dumps.getParentFile(), "log.velnedex.txt").exists());
	}

	@Test
	public void methodThatThrowsLeavesADumpAndStillThrows() throws Exception {
		File classes = Tools.compile("Account.java", ACCOUNT);
		File out = Tools.tempDir(), dumps = Tools.tempDir();
		Tools.java(classes, classes, "velnedex.instrumenter.JUnitInstrumenter", "Account", out.getPath(), dumps.getPath(), "1", "0");
		Class<?> account = load(out, classes, "Account");
		dumpObjectState.setDumpTestCase("AccountTest.testWithdraw");
		try {
			account.getMethod("withdraw", int.class).invoke(account.getConstructor().newInstance(), 5);
			throw new AssertionError("no exception");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		String state = Tools.read(new File(dumps, "out-Account.withdraw.state.AccountTest.testWithdraw"));
		assertTrue(state, state.contains("<className>java.lang.IllegalStateException</className>"));
		assertFalse(new File(dumps, "out-Account.withdraw.retval.AccountTest.testWithdraw").exists());
	}

	@Test
	public void wrongArgumentCountsPrintTheUsage() throws Exception {
		File dir = Tools.tempDir();
		String output = Tools.java(dir, dir, "velnedex.instrumenter.JUnitInstrumenter", "Account", "out", "dumps", "1");
		assertTrue(output, output.contains("Usage: JUnitInstrumenter"));
		assertTrue(Tools.exitCode != 0);
		output = Tools.java(dir, dir, "velnedex.instrumenter.JUnitInstrumentForTestCase", "T", "out");
		assertTrue(output, output.contains("Usage: JUnitInstrumenterForTestCase"));
		assertTrue(Tools.exitCode != 0);
		output = Tools.java(dir, dir, "velnedex.xmlParser.XMLdriver", "a", "b", "c");
		assertTrue(output, output.contains("Usage:"));
		assertFalse(new File(dir, "log.xmlDiff.txt").exists());
	}
}
