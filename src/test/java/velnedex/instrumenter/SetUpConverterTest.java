/*
 * Checks that SetUpConverter makes each call to Account.deposit in User first call the static
 * Account.setUp with that call's argument. Both classes are compiled, the method pair is
 * registered, and only User's bytecode is rewritten and written to a new folder. Then User.run
 * executes from a loader where Account is unchanged, and the static trace string is compared.
 */
package velnedex.instrumenter;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import javassist.ClassPool;
import javassist.CtClass;
import velnedex.Tools;

public class SetUpConverterTest {

	@Test
	public void eachCallOfTheMethodCallsTheOtherOneFirst() throws Exception {
		File classes = Tools.compile("conv/Account.java", "package conv;\npublic class Account {\n"
				+ "\tpublic static String trace = \"\";\n\tpublic void deposit(int x) { trace += \"deposit \" + x + \";\"; }\n"
				+ "\tpublic static void setUp(Account a, int x) { trace += \"setUp \" + x + \";\"; }\n}\n",
				"conv/User.java", "package conv;\npublic class User {\n"
				+ "\tpublic static void run() { Account a = new Account(); a.deposit(1); a.deposit(2); }\n}\n");
		// ClassPool(true) includes the system class path so that library classes resolve, and the
		// compiled folder is added for conv classes.
		ClassPool pool = new ClassPool(true);
		pool.appendClassPath(classes.getPath());
		CtClass account = pool.get("conv.Account");
		SetUpConverter converter = new SetUpConverter();
		converter.insertBeforeMethod(account.getDeclaredMethod("deposit"), account.getDeclaredMethod("setUp"));
		CtClass user = pool.get("conv.User");
		// instrument rewrites the call sites inside User; Account's own code is left as compiled.
		user.instrument(converter);
		File out = Tools.tempDir();
		user.writeFile(out.getPath());
		Class<?> loaded = JUnitInstrumenterTest.load(out, classes, "conv.User");
		loaded.getMethod("run").invoke(null);
		// With calls deposit(1) and deposit(2), the trace must show setUp before each deposit. It
		// is read through the Account loaded beside User, which the test's loader cannot see.
		assertEquals("setUp 1;deposit 1;setUp 2;deposit 2;",
				loaded.getClassLoader().loadClass("conv.Account").getField("trace").get(null));
	}
}
