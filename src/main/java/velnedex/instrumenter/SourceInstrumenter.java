/*
 * Rewrites a compiled class with Javassist so that each of its methods writes its return value,
 * its receiver and its non-primitive arguments to dump files whenever it returns normally. The
 * constructor reads an optional list of method names to leave alone, opens the log file and adds a
 * class path to Javassist's shared default ClassPool. instrument then builds a source fragment for
 * every eligible declared method, inserts it after the body, and wraps the body in a handler that
 * dumps a thrown exception before rethrowing it. Finally it writes the changed class file to the
 * output directory.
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

public class SourceInstrumenter {
	/**
	 * Method names read from the filter file; they are matched against the simple name only, so
	 * every overload of a listed name is skipped.
	 */
	private HashSet<String> functionToBeSkiped;
	private ClassPool pool;
	/**
	 * Holds the log file and the dump files, whose paths are built into the inserted code as
	 * string literals, so a relative path is resolved when the instrumented code runs.
	 */
	private String outputFileDirectory;
	private String tmpReturnRoot;
	/**
	 * Depth passed to the dumper for the return value, the receiver and a thrown exception.
	 */
	private int depth;
	/**
	 * Depth passed to the dumper for arguments only.
	 */
	private int paradepth;
	private PrintStream log;
	private String testClassName;
	/**
	 * Directory that receives the rewritten class files.
	 */
	private String outputTestDir;
	private String functionlistfile;
	/**
	 * Static, so its value is shared by all instances; instrument resets it to 1 for each method.
	 */
	public static int varCounter;
	public static String tmpReturn;
	
	public static boolean instrumentclass;
	public static boolean instrumentmethod;

	/**
	 * Leaves every field at its default, so instrument needs the other constructor to set up the
	 * pool, the log and the skip set first.
	 */
	public SourceInstrumenter() {
		System.out.println("dummy");
	}

    /**
     * Reads one method name per line; it stops at end of file or at the first empty line, so any
     * names after a blank line are ignored. On an IOException the trace is printed and the names
     * read so far stay in the set.
     */
    private void loadFunctionFilter() {
            BufferedReader reader;
            try {
                    reader = new BufferedReader(new FileReader(functionlistfile));
                    String oneline = reader.readLine();
                            
                    while (oneline!=null && oneline.length()>0) {
                            functionToBeSkiped.add(oneline);
                            oneline = reader.readLine();
                            
                    }
                    reader.close();
            }
            catch (IOException e) {
                    e.printStackTrace();
            }	
    }


	
	/**
	 * The skip set and functionlistfile must be assigned before loadFunctionFilter runs, since it
	 * reads the one and fills the other.
	 */
	public SourceInstrumenter(String outputTestDir, String outputFileDirectory, int depth, int paradepth, String functionlistfile, String classPoolPath) {
		functionToBeSkiped = new HashSet<String>();
		this.outputTestDir = outputTestDir;
		tmpReturnRoot = "retVal";
		 this.functionlistfile = functionlistfile;
		this.outputFileDirectory = outputFileDirectory;
		this.depth = depth;
		this.paradepth = paradepth;

		boolean logToFile = true;
		
		// With no filter file the skip set stays empty and no method is skipped by name.
		if (functionlistfile != null) {
			loadFunctionFilter();
		}
			

		// logToFile is always true here, so the log always goes to log.velnedex.txt; if the
		// directory cannot be opened, construction fails with a RuntimeException.
		if (logToFile) {
			try {
				log = new PrintStream(new FileOutputStream(outputFileDirectory + "/" +"log.velnedex.txt"));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		else {
			log = System.out;
		}
		
		
		log.println ("test");

		// class pool initialization
		pool = ClassPool.getDefault();
		try {
			// ClassPool.getDefault returns one shared pool, so class paths appended by several
			// instances add up. A failure here is only printed, and instrument then fails later
			// when the class cannot be found.
			pool.appendClassPath(classPoolPath);
		} catch (NotFoundException e) {
			e.printStackTrace();
		}

		log.println("test1");
	}

	public void instrument(String testClassToInstrument) {

		// Keeps only the simple name, for example "a.b.FooTest" gives "FooTest"; a name without a
		// dot gives -1 + 1 = 0 and is kept whole.
		testClassName = testClassToInstrument.substring(testClassToInstrument.lastIndexOf('.')+1);
		CtClass ctClass = null;
		try {
			ctClass = pool.get(testClassToInstrument);
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
		// writeFile freezes a class, so a class already written through the shared pool must be
		// thawed before it can be changed again.
		if (ctClass.isFrozen()) {
			ctClass.defrost();
		}
		

	    // Only methods declared in this class are visited; constructors and inherited methods are
	    // not.
	    CtMethod methods[] = ctClass.getDeclaredMethods();
	    log.println("List of classes to be instrumented:");
	    log.println(testClassToInstrument);
	    

	    for (CtMethod testmethod : methods) {
		    // Abstract and native methods have no code attribute, and empty bodies are skipped
		    // too, as is a method named in the function filter list.
		    if ((!testmethod.isEmpty()) && testmethod.getMethodInfo().getCodeAttribute() != null
		    		&& !functionToBeSkiped.contains(testmethod.getName())) {
		    	// Because each method's fragment is compiled on its own, the same temporary names
		    	// can be reused for every method.
		    	varCounter = 1;
				// For example, directory "out" and class "FooTest" give "out/out-FooTest". The
				// dumps of method "testA" then add ".testA.retval", ".testA.state" or ".testA.param",
				// as JUnitInstrumenter names them.
				String outputFileRoot = (outputFileDirectory + "/" + "out-" + testClassName);
				// With varCounter at 1 this is "retVal1"; array copies add "_1" and "_2" to it.
				tmpReturn = tmpReturnRoot + varCounter;
				String methodName = testmethod.getName();

				String addedCode = "";

				try {
					// return value
					String calledMethodSignature = testmethod.getSignature();
					// The return descriptor is what follows ")", for example "(I)[I" gives "[I"
					// and "(J)V" gives "V".
					String calledMethodRetValue = calledMethodSignature.substring(calledMethodSignature.lastIndexOf(")")+1);
					log.println("Instrumenting call to method " + testClassName + "." + methodName + calledMethodSignature);

					// A void method has no value in $_ to dump.
					if (!calledMethodRetValue.equals("V")) {
						// A null array is dumped as it is; the copy below runs only on an array.
						if (calledMethodRetValue.startsWith("[")) {
							addedCode += JUnitInstrumenter.dumpIfNull("$_", depth, outputFileRoot + "." + methodName + ".retval");
						}

						// The inserted source boxes each element into an Object[] by hand, since
						// Javassist's compiler does not autobox, and Arrays.asList then gives the
						// dumper a List of the elements instead of a single primitive array. The
						// seven cases below differ only in the element type and its wrapper.
						if (calledMethodRetValue.equals("[I")) {
							addedCode += "int[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Integer(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[B")) {
							addedCode += "byte[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Byte(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[D")) {
							addedCode += "double[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Double(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[S")) {
							addedCode += "short[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Short(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[J")) {
							addedCode += "long[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Long(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[F")) {
							addedCode += "float[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Float(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[Z")) {
							addedCode += "boolean[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Boolean(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.equals("[C")) {
							addedCode += "char[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object[] " + tmpReturn + "_2 = new Object[" + tmpReturn + "_1.length];\n";
							addedCode += "for (int i = 0; i<" + tmpReturn + "_1.length;i++) {\n"+ tmpReturn + "_2[i] = new Character(" + tmpReturn + "_1[i]);\n}\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_2);\n ";
						}
						else if (calledMethodRetValue.startsWith("[L")) {
							addedCode += "Object[] " + tmpReturn + "_1 = $_;\n";
							addedCode += "Object " + tmpReturn + " = java.util.Arrays.asList("+ tmpReturn +"_1);\n ";
						}
						else if (calledMethodRetValue.equals("B")) {
							// A primitive result is wrapped in its box type so that the dumper
							// receives an object.
							addedCode += "Byte " + tmpReturn + " = new Byte($_);\n";
						}
						else if (calledMethodRetValue.equals("S")) {
							addedCode += "Short " + tmpReturn + " = new Short($_);\n";
						}
						else if (calledMethodRetValue.equals("I")) {
							addedCode += "Integer " + tmpReturn + " = new Integer($_);\n";
						}
						else if (calledMethodRetValue.equals("J")) {
							addedCode += "Long " + tmpReturn + " = new Long($_);\n";
						}
						else if (calledMethodRetValue.equals("F")) {
							addedCode += "Float " + tmpReturn + " = new Float($_);\n";
						}
						else if (calledMethodRetValue.equals("D")) {
							addedCode += "Double " + tmpReturn + " = new Double($_);\n";
						}
						else if (calledMethodRetValue.equals("Z")) {
							addedCode += "Boolean " + tmpReturn + " = new Boolean($_);\n";
						}
						else if (calledMethodRetValue.equals("C")) {
							addedCode += "Character " + tmpReturn + " = new Character($_);\n";
						}
						else {
							// Any other reference type reaches the dumper unchanged, including a
							// multi-dimensional array such as "[[I".
							addedCode += "java.lang.Object " + tmpReturn + " = $_;\n";
						}

						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(" + tmpReturn + ", " + depth + ", " +
								"\"" + outputFileRoot + "." + methodName + ".retval\");\n";
						// Closes the block that the dumpIfNull text opened; the two conditions
						// must stay the same or the inserted source will not compile.
						if (calledMethodRetValue.startsWith("[")) {
							addedCode += "}\n";
						}
					}

					// instance (non-static) method: dump the receiver's state
					if ((testmethod.getMethodInfo().getAccessFlags() & AccessFlag.STATIC) == 0 ) {
						// $0 is the receiver; a static method has none, so the access-flag test
						// leaves it out.
						addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile($0, " + depth + ", " +
								"\"" + outputFileRoot + "." + methodName + ".state\");\n";
					}

					// parameters
					String parameters = calledMethodSignature.substring(calledMethodSignature.indexOf("(")+1
							,calledMethodSignature.indexOf(")"));
					String parameterType;
					int paraIndex = 0;
					// Each parameter is one token (JUnitInstrumenter.parameterLength). For example
					// "(ILjava/lang/String;[I)V" gives "I" as $1, "Ljava/lang/String" as $2 and "[I"
					// as $3.
					while (parameters.length() > 0) {
						int length = JUnitInstrumenter.parameterLength(parameters);
						// Drops the ";" that ends a class name, so "[Ljava/lang/String;" becomes
						// "[Ljava/lang/String", which still matches the "[L" test below.
						parameterType = parameters.substring(0, length).replace(";", "");
						parameters = parameters.substring(length);
						// Counting before the primitive check keeps $n in line with the real
						// position even when earlier parameters are skipped, since Javassist
						// numbers them from $1.
						paraIndex++;

						// Primitive scalar arguments are not dumped at all; an array token starts
						// with "[" and a class token with "L", so neither matches here.
						if (parameterType.startsWith("B") ||
								parameterType.startsWith("S") ||
								parameterType.startsWith("I") ||
								parameterType.startsWith("J") ||
								parameterType.startsWith("F") ||
								parameterType.startsWith("D") ||
								parameterType.startsWith("Z") ||
								parameterType.startsWith("C") ) {
							continue;
						}
						// A null array argument is dumped as it is; the copy below runs only on an array.
						if (parameterType.startsWith("[")) {
							addedCode += JUnitInstrumenter.dumpIfNull("$" + paraIndex, paradepth, outputFileRoot + "." + methodName + ".param");
						}
						if (parameterType.equals("[I")) {
							// The temporary is named from varCounter and the position, for example
							// tmpVar_1_3 for $3, so each array argument gets its own array in the
							// fragment.
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Integer($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[D")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Double($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[J")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Long($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[F")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Float($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[B")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Byte($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[S")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Short($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[Z")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Boolean($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.equals("[C")) {
							addedCode += "Object[] tmpVar_" + varCounter + "_" + paraIndex + "= new Object[$"+paraIndex+".length];\n";
							addedCode += "for (int i = 0; i<$"+paraIndex+".length;i++) {\n"+"tmpVar_" + varCounter + "_" +paraIndex+"[i] = new Character($"+paraIndex +"[i]);\n}\n";
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList(tmpVar_" +
									varCounter + "_" +paraIndex+"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else if (parameterType.startsWith("[L")) {
							// A reference array argument is wrapped directly, as with the return
							// value.
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile(java.util.Arrays.asList($"+paraIndex +"), "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						else {
							// Other reference arguments, including multi-dimensional arrays, are
							// dumped as they are.
							addedCode += "velnedex.statedump.dumpObjectState.dumpObjectStateToFile($"+paraIndex +", "+paradepth+", " +
									"\"" + outputFileRoot + "." + methodName + ".param\");\n";
						}
						// Matches the dumpIfNull block opened above for array parameters, under
						// the same test.
						if (parameterType.startsWith("[")) {
							addedCode += "}\n";
						}
					}

					log.println("Adding code: ");
					// The generated source is logged before compiling so that a
					// CannotCompileException can be traced back to the text that caused it.
					log.println(addedCode);

					// Javassist runs this fragment at each normal return, with $_ holding the
					// value being returned.
					testmethod.insertAfter(addedCode);

					// on an exception, dump the state and rethrow
					CtClass exceptionType = null;
					try {
						// Only java.lang.Exception and its subclasses are caught; an Error passes
						// through without a dump. A failed lookup is only printed.
						exceptionType = pool.get("java.lang.Exception");
					} catch (NotFoundException e) {
						e.printStackTrace();
					}
					// The thrown exception, not the receiver, goes to the ".state" file, and the
					// rethrow keeps the method's outcome unchanged for its callers, since
					// Javassist needs the handler to end in a throw or a return.
					String exceptionCode = "{ velnedex.statedump.dumpObjectState.dumpObjectStateToFile($e, " + depth + ", " +
							"\"" + outputFileRoot + "." + methodName + ".state\");\n throw $e; }\n";
					testmethod.addCatch(exceptionCode, exceptionType);
				} catch (CannotCompileException e) {
					// A compile failure skips the rest of this method, and the loop goes on to the
					// next one; if insertAfter has already succeeded, that code stays even though
					// no handler is added.
					System.err.println(testClassName + "." + testmethod.getName());
					log.println(e);
					e.printStackTrace();
				}
			}
		
	    }

		// write the modified class into the output directory
		try {
			// Javassist writes the class under its package path inside outputTestDir, for example
			// "a.b.FooTest" goes to a/b/FooTest.class, and freezes it, which is why a later call
			// defrosts it first.
			ctClass.writeFile(outputTestDir);
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

}
