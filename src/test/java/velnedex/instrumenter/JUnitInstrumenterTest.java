/*
 * Compiles ACCOUNT and rewrites it with JUnitInstrumenter in a separate JVM, then loads the
 * rewritten class here and calls its methods by reflection. Each call leaves XML dumps named
 * out-Class.method.kind.TestCase, where kind is retval, state or param, and the tests read those
 * files back. dumpObjectState.setDumpTestCase is called before the calls because it supplies the
 * test-case suffix. The skip list, thrown exceptions and the usage messages are covered too.
 */
package velnedex.instrumenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import velnedex.Tools;
import velnedex.statedump.dumpObjectState;

public class JUnitInstrumenterTest {

	/**
	 * Each method serves one case: deposit returns a value, withdraw throws when amount exceeds
	 * balance, put fills a list argument, audit is skipped, and keep is private and takes an
	 * array.
	 */
	static final String ACCOUNT = "public class Account {\n"
			+ "\tprivate int balance;\n"
			+ "\tpublic int deposit(String note, int amount) { balance += amount; return balance; }\n"
			+ "\tpublic int withdraw(int amount) { if (amount > balance) throw new IllegalStateException(\"no\"); return balance -= amount; }\n"
			+ "\tpublic void put(int n, String tag, java.util.List<String> into) { for (int i = 0; i < n; i++) into.add(tag); }\n"
			+ "\tpublic int audit() { return balance; }\n"
			+ "\tprivate int[] keep(int[] values) { return values; }\n"
			+ "}\n";

	/** Loads the written class beside the test's own dumpObjectState. */
	static Class<?> load(File out, File classes, String name) throws Exception {
		// A URLClassLoader asks its parent first. Account is not on the test's class path, so the
		// copy in out, listed before classes, is the one loaded.
		return new URLClassLoader(new URL[] { out.toURI().toURL(), classes.toURI().toURL() },
				JUnitInstrumenterTest.class.getClassLoader()).loadClass(name);
	}

	@Test
	public void writtenClassDumpsReturnValueReceiverAndParameters() throws Exception {
		File classes = Tools.compile("Account.java", ACCOUNT);
		File out = Tools.tempDir(), dumps = Tools.tempDir();
		// The skip file sits beside the dump folder, named after it with ".skip", and lists audit.
		File skip = new File(dumps.getParentFile(), dumps.getName() + ".skip");
		Files.write(skip.toPath(), "audit\n".getBytes());
		Tools.java(classes, classes, "velnedex.instrumenter.JUnitInstrumenter", "Account", out.getPath(), dumps.getPath(), "1", "0",
				skip.getPath());
		assertEquals(0, Tools.exitCode);
		Class<?> account = load(out, classes, "Account");
		Object o = account.getConstructor().newInstance();
		dumpObjectState.setDumpTestCase("AccountTest.testDeposit");
		// On a new Account, deposit("first", 7) makes balance 0 + 7 = 7. The retval dump holds
		// Integer 7 and the state dump holds balance 7.
		account.getMethod("deposit", String.class, int.class).invoke(o, "first", 7);
		String retval = Tools.read(new File(dumps, "out-Account.deposit.retval.AccountTest.testDeposit"));
		assertTrue(retval, retval.contains("<className>java.lang.Integer</className>") && retval.contains("<name>value</name>"));
		assertTrue(retval, retval.contains("<f_value>7</f_value>"));
		String state = Tools.read(new File(dumps, "out-Account.deposit.state.AccountTest.testDeposit"));
		assertTrue(state, state.contains("<name>balance</name>") && state.contains("<f_value>7</f_value>"));
		String param = Tools.read(new File(dumps, "out-Account.deposit.param.AccountTest.testDeposit"));
		assertTrue(param, param.contains("<className>java.lang.String</className>"));
		// each primitive is a parameter of its own: the String is $2 and the list $3, dumped after the call
		List<String> into = new ArrayList<String>();
		// put(2, "red", into) adds "red" twice, so the list dumped after the call has size 2. Its
		// dump is the second param dump under one name in this test case, hence the ".1" suffix.
		account.getMethod("put", int.class, String.class, List.class).invoke(o, 2, "red", into);
		assertTrue(Tools.read(new File(dumps, "out-Account.put.param.AccountTest.testDeposit")).contains("java.lang.String"));
		String list = Tools.read(new File(dumps, "out-Account.put.param.AccountTest.testDeposit.1"));
		assertTrue(list, list.contains("<className>java.util.ArrayList</className>") && list.contains("<name>size</name>\n    <type>int</type>\n    <f_value>2</f_value>"));
		// a private method too, and a null array in and out is dumped as it is
		Method keep = account.getDeclaredMethod("keep", int[].class);
		keep.setAccessible(true);
		// keep passes its null argument straight back.
		assertEquals(null, keep.invoke(o, (Object) null));
		assertTrue(Tools.read(new File(dumps, "out-Account.keep.retval.AccountTest.testDeposit")).contains("NULL"));
		assertTrue(Tools.read(new File(dumps, "out-Account.keep.param.AccountTest.testDeposit")).contains("NULL"));
		// a method of the skip list is left as it is
		assertEquals(7, account.getMethod("audit").invoke(o));
		assertFalse(Arrays.toString(dumps.list()), Arrays.toString(dumps.list()).contains("audit"));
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
		// The state dump holds the thrown exception's class, and no retval dump exists because the
		// method never returned.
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
