/*
 * Rewrites a compiled class with Javassist so that each declared method with bytecode records its
 * state. On normal return it dumps the return value, the receiver and every non-primitive argument
 * through dumpObjectStateToFile. On an Exception it dumps the exception and rethrows it. main
 * parses the arguments, and the constructor stores the depths, opens the log and optionally loads
 * the skip list. instrument then loads the class from the default ClassPool, builds a source
 * string per method from its descriptor, inserts it, and writes the class out. The static
 * varCounter and tmpReturn are reset for every method.
 */
package velnedex.instrumenter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;

public class JUnitInstrumenter {
	/**
	 * Method names whose bodies are left untouched; matching is by simple name, so every overload
	 * of a listed name is skipped.
	 */
	private HashSet<String> functionToBeSkiped = new HashSet<String>();
	/**
	 * The default pool searches the system class path, so the class named to instrument must be
	 * reachable there.
	 */
	private ClassPool pool = ClassPool.getDefault();
	private String outputFileDirectory;
	private String tmpReturnRoot;
	/**
	 * Depth handed to the dumper for return values, the receiver and thrown exceptions; paradepth
	 * is used only for arguments.
	 */
	private int depth;
	private int paradepth;
	private PrintStream log;
	private String testClassName;
	private String outputTestDir;
	private String functionlistfile;
	/**
	 * Reset to 1 for every method, so the generated temporaries are named retVal1 and tmpVar_1_n
	 * in each method body.
	 */
	public static int varCounter;
	public static String tmpReturn;
	public static boolean instrumentclass;
	public static boolean instrumentmethod;
	public JUnitInstrumenter(String outputTestDir, String outputFileDirectory,int depth, int paradepth,String functionlistfile) {
		this.outputFileDirectory = outputFileDirectory;
		this.outputTestDir = outputTestDir;
		// Combined with varCounter, this gives the temporary name "retVal1".
		this.tmpReturnRoot = "retVal";
		this.depth = depth;
		this.paradepth = paradepth;
		this.functionlistfile = functionlistfile;
		if(this.functionlistfile!= null){
			loadFunctionFilter();
		}
		// The log goes next to the state directory: "/tmp/out/states" gives
		// "/tmp/out/log.velnedex.txt". outputFileDirectory must therefore contain a '/', or
		// substring throws.
		boolean logToFile = true;
		if (logToFile)
			try {
				log = new PrintStream(new FileOutputStream(outputFileDirectory.substring(0,outputFileDirectory.lastIndexOf("/"))+"/log.velnedex.txt"));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		else
			log = System.out;
	}
	
	/**
	 * Reads one method name per line and stops at end of file or at the first empty line, so names
	 * after a blank line are ignored. A read failure is only printed, leaving whatever names were
	 * already added; a missing file leaves the set empty.
	 */
	public void loadFunctionFilter(){
		try {
			BufferedReader reader = new BufferedReader(new FileReader(this.functionlistfile));
			String oneline = reader.readLine();
			while(oneline!=null && oneline.length()>0){
				this.functionToBeSkiped.add(oneline);
				oneline = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void instrument(String testClassToInstrument) {
		// Keeps the simple name: "pkg.FooTest" gives "FooTest". A name with no dot gives -1 + 1 =
		// 0 and is kept whole.
		testClassName = testClassToInstrument.substring(testClassToInstrument
				.lastIndexOf('.') + 1);
		CtClass cc = null;
		try {
			 cc = pool.get(testClassToInstrument);
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}

		// Only methods declared in this class: inherited methods and constructors are not
		// instrumented.
		CtMethod[] methods = cc.getDeclaredMethods();
		log.println("List of classes to be instrumented:");
		for (CtMethod testmethod : methods) {
			// Abstract and native methods have no bytecode for insertAfter to extend, so they are
			// skipped. So is a method named in the function filter list, which is left as it is.
			if(testmethod.isEmpty() || (testmethod.getMethodInfo().getCodeAttribute() == null)
					|| functionToBeSkiped.contains(testmethod.getName())) {
				continue;
			}
			varCounter = 1;
			// Every dump file shares this prefix, e.g. "/tmp/out/states/out-FooTest". The suffixes
			// ".retval", ".state" and ".param" follow the method name.
			String outputFileRoot = outputFileDirectory + "/" + "out" + "-"
					+ testClassName;
			tmpReturn = tmpReturnRoot + varCounter;
			String methodName = testmethod.getName();
			String addedCode = "";
			try {
				String calledMethodSignature = testmethod.getSignature();
				// The text after ')' in the descriptor is the return type: "([I)[I" gives "[I",
				// and "(I)V" gives "V".
				String calledMethodRetValue = calledMethodSignature
						.substring(calledMethodSignature.lastIndexOf(")") + 1);
				log.println("Instrumenting call to method "
						+ testClassName + "." + methodName
						+ calledMethodSignature);
				// Void methods have no $_ to record, so only the receiver, arguments and
				// exceptions are dumped for them.
				if (!calledMethodRetValue.equals("V")) {
					// A null array is dumped as it is; the copy below runs only on an array.
					if (calledMethodRetValue.startsWith("[")) {
						// Opens an else block that the "}\n" after the dump call closes.
						addedCode += dumpIfNull("$_", depth, outputFileRoot + "." + methodName + ".retval");
					}
					// Arrays.asList takes an Object[], so a primitive array is first boxed element
					// by element into an Object[] copy. The resulting list is what gets dumped.
					if (calledMethodRetValue.equals("[I")) {
						addedCode += "int[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Integer(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[B")) {
						addedCode += "byte[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Byte(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[D")) {
						addedCode += "double[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Double(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[S")) {
						addedCode += "short[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Short(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[J")) {
						addedCode += "long[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Long(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[F")) {
						addedCode += "float[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Float(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[Z")) {
						addedCode += "boolean[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Boolean(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";

					} else if (calledMethodRetValue.equals("[C")) {
						addedCode += "char[] " + tmpReturn + "_1 = $_;\n"
								+ "Object[] " + tmpReturn + "_2 = new Object["
								+ tmpReturn + "_1.length];\n"
								+ "for (int i = 0; i<" + tmpReturn
								+ "_1.length;i++) {\n" + tmpReturn
								+ "_2[i] = new Character(" + tmpReturn
								+ "_1[i]);\n}\n" + "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_2);\n ";
					} else if (calledMethodRetValue.startsWith("[L")) {
						// A reference array is already an Object[], so it is passed to asList
						// without copying.
						addedCode += "Object[] " + tmpReturn + "_1 = $_;\n"
								+ "Object " + tmpReturn
								+ " = java.util.Arrays.asList(" + tmpReturn
								+ "_1);\n ";

					} else {
						// Javassist's compiler does not autobox, so each primitive return value is
						// wrapped explicitly before being handed to the Object-typed dumper.
						if (calledMethodRetValue.equals("B")) {
							addedCode += "Byte " + tmpReturn
									+ " = new Byte($_);\n";
						} else if (calledMethodRetValue.equals("S")) {
							addedCode += "Short " + tmpReturn
									+ " = new Short($_);\n";
						} else if (calledMethodRetValue.equals("I")) {
							addedCode += "Integer " + tmpReturn
									+ " = new Integer($_);\n";
						} else if (calledMethodRetValue.equals("J")) {
							addedCode += "Long " + tmpReturn
									+ " = new Long($_);\n";
						} else if (calledMethodRetValue.equals("F")) {
							addedCode += "Float " + tmpReturn
									+ " = new Float($_);\n";
						} else if (calledMethodRetValue.equals("D")) {
							addedCode += "Double " + tmpReturn
									+ " = new Double($_);\n";
						} else if (calledMethodRetValue.equals("Z")) {
							addedCode += "Boolean " + tmpReturn
									+ " = new Boolean($_);\n";
						} else if (calledMethodRetValue.equals("C")) {
							addedCode += "Character " + tmpReturn
									+ " = new Character($_);\n";
						} else {
							// reference objects
							addedCode += "java.lang.Object " + tmpReturn
									+ " = $_;\n";
						}
					}
					// $_ is Javassist's name for the value being returned; the dump runs after it
					// is computed and does not change it.
					addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile("
							+ tmpReturn + ", " + depth + ", " + "\""
							+ outputFileRoot + "." + methodName
							+ ".retval\");\n";
					// Closes the else block that dumpIfNull opened for array return types.
					if (calledMethodRetValue.startsWith("[")) {
						addedCode += "}\n";
					}
				}
				// Static methods have no receiver ($0), so no ".state" dump is emitted for them on
				// normal return.
				if ((testmethod.getMethodInfo().getAccessFlags() & AccessFlag.STATIC) == 0) { // if not a static method, dump the receiver state
					addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile($0, "
							+ depth
							+ ", "
							+ "\""
							+ outputFileRoot
							+ "."
							+ methodName
							+ ".state\");\n";
				}
				// Takes the text between the parentheses:
				// "(Ljava/lang/String;[Ljava/lang/Object;)V" gives
				// "Ljava/lang/String;[Ljava/lang/Object;".
				String parameters = calledMethodSignature
						.substring(calledMethodSignature.indexOf("(") + 1,
								calledMethodSignature.indexOf(")"));
				int paraIndex = 0;
				// Each parameter (see parameterLength) gets its own paraIndex, which turns it into
				// $paraIndex, the Javassist name of that argument. The example above yields $1
				// "Ljava/lang/String" and $2 "[Ljava/lang/Object"; "(ILjava/util/List;)V" yields
				// $1 "I" and $2 "Ljava/util/List".
				while (parameters.length() > 0) {
					String parameterType;
					paraIndex++;
					int length = parameterLength(parameters);
					// Drops the terminating ';' of a reference type, so "[Ljava/lang/Object;"
					// becomes "[Ljava/lang/Object". The equals and startsWith tests below rely on
					// that form.
					parameterType = parameters.substring(0, length).replace(";", "");
					parameters = parameters.substring(length);
					// Primitive parameters are not dumped at all.
					if (parameterType.startsWith("B")
							|| parameterType.startsWith("S")
							|| parameterType.startsWith("I")
							|| parameterType.startsWith("J")
							|| parameterType.startsWith("F")
							|| parameterType.startsWith("D")
							|| parameterType.startsWith("Z")
							|| parameterType.startsWith("C")) {
						continue;
					}
					// A null array argument is dumped as it is; the copy below runs only on an array.
					if (parameterType.startsWith("[")) {
						addedCode += dumpIfNull("$" + paraIndex, paradepth, outputFileRoot + "." + methodName + ".param");
					}
					if (parameterType.equals("[I")) {
						// The copy name includes varCounter and paraIndex, e.g. tmpVar_1_2 for $2,
						// so two array parameters never clash.
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Integer($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[D")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Double($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[J")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Long($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[F")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Float($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[B")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Byte($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[S")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Short($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[Z")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Boolean($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.equals("[C")) {
						addedCode += "Object[] tmpVar_" + varCounter + "_"
								+ paraIndex + "= new Object[$" + paraIndex
								+ ".length];\n" + "for (int i = 0; i<$"
								+ paraIndex + ".length;i++) {\n" + "tmpVar_"
								+ varCounter + "_" + paraIndex + "[i] = new Character($" + paraIndex
								+ "[i]);\n}\n";
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_"
								+ varCounter
								+ "_"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else if (parameterType.startsWith("[L")) {
						// An Object[] argument is viewed as a list directly. All arguments of a
						// method are written to the same ".param" file, in parameter order.
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList($"
								+ paraIndex
								+ "), "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					} else {
						// Plain references and multi-dimensional arrays such as "[[I" reach this
						// branch and are passed to the dumper as they are.
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile($"
								+ paraIndex
								+ ", "
								+ paradepth
								+ ", "
								+ "\""
								+ outputFileRoot
								+ "."
								+ methodName
								+ ".param\");\n";
					}
					// Closes the else block opened by dumpIfNull for array parameters.
					if (parameterType.startsWith("[")) {
						addedCode += "}\n";
					}
				}
				log.println("Adding code: ");
				log.println(addedCode);
				// Code inserted with insertAfter runs only when the method returns normally. An
				// exit by exception goes to the handler added below.
				testmethod.insertAfter(addedCode);
				// Only java.lang.Exception and its subclasses are caught below; an Error leaves
				// the method without any dump.
				CtClass exception = null;
				try {
					exception = pool.get("java.lang.Exception");
				} catch (NotFoundException e) {
					e.printStackTrace();
				}
				// $e is the caught exception. It is dumped to the same ".state" file as the
				// receiver and then rethrown, so the caller sees the original exception.
				String catchCode = "{ velnedex.statedump.dumpObjectState.dumpObjectStateToFile($e, "
						+ depth
						+ ", "
						+ "\""
						+ outputFileRoot
						+ "."
						+ methodName
						+ ".state\");\n throw $e; }\n";
				// addCatch wraps the whole body, including the code just inserted by insertAfter,
				// so an exception thrown by a dump call is also dumped and rethrown.
				testmethod.addCatch(catchCode, exception);
			} catch (CannotCompileException e) {
				// A method whose generated code fails to compile is reported and skipped. The loop
				// goes on with the remaining methods, and the class is still written.
				System.err.println(testClassName + "."
						+ testmethod.getName());
				log.println(e);
				e.printStackTrace();
			}
		}
		try {
			// Writes the modified class file under outputTestDir in package-directory layout.
			cc.writeFile(outputTestDir);
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The length of the first parameter in a method descriptor's parameter list: its '['
	 * prefixes, then one primitive letter or an L...; reference. "ILjava/util/List;" gives 1.
	 */
	static int parameterLength(String parameters) {
		// Counts leading '[' characters: "[[I" stops at end 2 and returns 3. The caller never
		// passes an empty string.
		int end = 0;
		while (parameters.charAt(end) == '[') {
			end++;
		}
		// For a reference, the length runs through the ';': "[Ljava/lang/Object;..." returns the
		// index of that ';' plus one.
		return parameters.charAt(end) == 'L' ? parameters.indexOf(';', end) + 1 : end + 1;
	}

	/**
	 * Opens the guard around an array's copy: a null value is dumped as it is, and the code that
	 * follows, up to the closing "}\n", runs in the else branch.
	 */
	static String dumpIfNull(String value, int depth, String dumpFile) {
		// dumpIfNull("$1", 2, "/x.param") yields "if ($1 == null) ...dumpObjectStateToFile($1, 2,
		// \"/x.param\");\nelse {\n". The caller must append the matching "}\n".
		return "if (" + value + " == null) velnedex.statedump.dumpObjectState.dumpObjectStateToFile("
				+ value + ", " + depth + ", \"" + dumpFile + "\");\nelse {\n";
	}

	public static void main(String[] args) {
		// The sixth argument, a file of method names to skip, is optional; any other count exits
		// with -1.
		if (args.length != 5 && args.length != 6) {
			System.err
					.println("Usage: JUnitInstrumenter <changed class to be instrumented>"
							+ " <output directory for instrumented tests>"
							+ " <output directory for state dumping> <default class>"
							+ " <state dumping depth><parameters dumping depth><function filter list>");
			System.exit(-1);
		}

		String testclass = args[0];
		String outputtestdir = args[1];
		String outputstatedir = args[2];
		// Integer.parseInt throws NumberFormatException if a depth argument is not a whole number.
		int depth = Integer.parseInt(args[3]);
		int paradepth = Integer.parseInt(args[4]);
		String functionlistfile = null;
		if(args.length==6){
			functionlistfile = args[5];
		}
		JUnitInstrumenter instrumenter = new JUnitInstrumenter(outputtestdir,
				outputstatedir, depth, paradepth, functionlistfile);
		instrumenter.instrument(testclass);
	}

}
