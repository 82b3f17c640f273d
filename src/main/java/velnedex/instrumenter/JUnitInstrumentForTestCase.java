/*
 * Rewrites a compiled JUnit test class so each method whose name begins with "test" first reports
 * its own name to velnedex.statedump.dumpObjectState.setDumpTestCase. The constructor opens a log
 * file and takes Javassist's default class pool; instrument loads the class from that pool,
 * patches the matching methods and writes the result under the output test directory. main wires
 * the two together from three command-line arguments.
 */
package velnedex.instrumenter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

public class JUnitInstrumentForTestCase {
	
	private String outputTestDir;

    private PrintStream log;

	private String outputFileDirectory;
	
	private String testClassName;
    
	/**
	 * Javassist ClassPool instance
	 */
	private ClassPool pool;
	
	
    public JUnitInstrumentForTestCase(String outputTestDir, String outputdir) {
    	this.outputTestDir = outputTestDir;
    	this.outputFileDirectory = outputdir;
    	// Because this flag is fixed to true, the log always goes to
    	// outputdir/log.velnedex.testcase.txt.
    	boolean logToFile = true;
    	
		// The default pool searches the JVM's system class path, so the class given to instrument
		// must be on it.
		pool = ClassPool.getDefault();
		
    	if (logToFile) {
			try {
				log = new PrintStream(new FileOutputStream(outputdir + "/log.velnedex.testcase.txt"));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
    	}else {
    		log = System.out;
    	}
    }
    
    public void instrument(String testClassToInstrument) {    	
    	
    	//instrument all test case in the testcase class
    	testClassName = testClassToInstrument.substring(testClassToInstrument.lastIndexOf('.') + 1);
    	
    	CtClass cc = null;
    	
    	try {
			cc = pool.get(testClassToInstrument);
		} catch (NotFoundException e1) {
			throw new RuntimeException(e1);
		}
    	
    	// getMethods also returns inherited public methods; only the name prefix below filters
    	// them.
    	CtMethod[] methods = cc.getMethods();
    	log.println("List of classes to be instrumented:");
		log.println(testClassName);
    	
    	for (CtMethod testmethod: methods) {
    		
    		if(!testmethod.getName().startsWith("test"))
    			continue;
    		try {
				System.out.println(testmethod);
				//insert state dump code here. 
				String dumpMethodForSetDumpFilename = "velnedex.statedump.dumpObjectState.setDumpTestCase(\""+ 
	    		testClassName + "." + testmethod.getName() + "\""+");";
				testmethod.insertBefore(dumpMethodForSetDumpFilename);

			} catch (CannotCompileException e) {
				// A method that fails to compile is printed and skipped; the remaining methods are
				// still patched.
				System.out.println(testmethod);
				e.printStackTrace();
			}
    	}
    	
    	try {
			// Writes the .class file under outputTestDir in subfolders matching its package.
			cc.writeFile(this.outputTestDir);
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
    	
    }
    
    public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("Usage: JUnitInstrumenterForTestCase <test case to be instrumented> <output directory for instrumented tests> <output directory for state dumping> ");
			System.exit(-1);
		}
		
		String testclass = args[0];	
		String outputtestdir = args[1];	
		String outputDir = args[2];
		
		JUnitInstrumentForTestCase instrumenter = new JUnitInstrumentForTestCase(outputtestdir, outputDir);
		instrumenter.instrument(testclass);
    }

}
