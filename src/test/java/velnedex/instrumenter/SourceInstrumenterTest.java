/*
 * Covers the same dumps as JUnitInstrumenterTest, but instruments inside this JVM.
 * SourceInstrumenter gets the output folder, the dump folder, two numbers, null for the skip list
 * and the compiled folder as its class pool path. instrument("lib.Ledger") then writes the
 * rewritten class, which is loaded and exercised.
 */
package velnedex.instrumenter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import velnedex.Tools;
import velnedex.statedump.dumpObjectState;

public class SourceInstrumenterTest {

	@Test
	public void instrumentsFromItsOwnClassPoolPathAndDumpsAThrownException() throws Exception {
		// ACCOUNT is renamed to Ledger and put in package lib, to match the file path
		// lib/Ledger.java.
		File classes = Tools.compile("lib/Ledger.java", JUnitInstrumenterTest.ACCOUNT.replace("Account", "Ledger").replace("public class", "package lib;\npublic class"));
		File out = Tools.tempDir(), dumps = Tools.tempDir();
		new SourceInstrumenter(out.getPath(), dumps.getPath(), 1, 0, null, classes.getPath()).instrument("lib.Ledger");
		Class<?> ledger = JUnitInstrumenterTest.load(out, classes, "lib.Ledger");
		Object o = ledger.getConstructor().newInstance();
		dumpObjectState.setDumpTestCase("LedgerTest.testAll");
		// deposit("x", 3) on a fresh Ledger brings balance to 3, which is the value in the retval
		// dump.
		ledger.getMethod("deposit", String.class, int.class).invoke(o, "x", 3);
		java.lang.reflect.Method keep = ledger.getDeclaredMethod("keep", int[].class);
		keep.setAccessible(true);
		keep.invoke(o, (Object) null);
		try {
			// withdraw(9) exceeds the balance of 3 and throws.
			ledger.getMethod("withdraw", int.class).invoke(o, 9);
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
		assertTrue(Tools.read(new File(dumps, "out-Ledger.deposit.retval.LedgerTest.testAll")).contains("<f_value>3</f_value>"));
		assertTrue(Tools.read(new File(dumps, "out-Ledger.withdraw.state.LedgerTest.testAll"))
				.contains("<className>java.lang.IllegalStateException</className>"));
		assertTrue(Tools.read(new File(dumps, "out-Ledger.keep.retval.LedgerTest.testAll")).contains("NULL"));
		// Here the log is written inside the dump folder.
		assertTrue(new File(dumps, "log.velnedex.txt").exists());
	}
}
