package velnedex.instrumenter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.tools.reflect.Metaobject;

/**
 * Javassist reflection metaobject. Each intercepted method call appends a dump of the target
 * object's fields to out.txt, then runs the call.
 */
public class VerboseMetaobj extends Metaobject {

	private static final long serialVersionUID = 6872351772671896913L;
	Class<?> c;
	
	public VerboseMetaobj(Object self, Object[] args) {
		super(self, args);
		
		c = self.getClass();
	}
	
	public Object trapFieldRead(String name) {
	    return super.trapFieldRead(name);
	}
	
	public void trapFieldWrite(String name, Object value) {
		super.trapFieldWrite(name, value);
	}
	
	public Object trapMethodcall(int identifier, Object[] args) throws Throwable {
		System.err.println("Method call made " + getMethodName(identifier));
		
		
		ClassPool pool = ClassPool.getDefault();
		CtClass cc = pool.getOrNull("ageCalculator.PersonTest");
		
		Object o = super.getObject();
		PrintWriter out = null;
		try {
			// Opened in append mode, so the dumps from successive calls pile up in one file.
			out = new PrintWriter(new BufferedWriter(new FileWriter("out.txt", true)));
			out.println();
			
			// With a depth of 1, non-primitive fields are expanded one level. Their own fields are
			// printed as raw values.
			getState(o, 1, out);
			
			out.println();
		}
		catch (Exception e) {
			System.err.println(e.toString());
		}
		finally {
			// what was dumped before a failure is kept
			if (out != null) {
				out.close();
			}
		}
		
		CtMethod [] cm = null;
		try {	
			// without that class on the class path there is nothing to look up, and the call still runs
			cm = cc != null ? cc.getDeclaredMethods() : new CtMethod[0];
			
			for (int x = 0; x < cm.length; x++) {
				// Find the calling method
				if (getMethodName(identifier).equals(cm[x].getName()))
					break;
			}
		}
		catch (Exception e) {
			throw e;
		}
		
		
		// The superclass performs the real call, and its result is returned unchanged.
		return super.trapMethodcall(identifier, args);
	}
	
	public void getState(Object o, int d, PrintWriter outFile) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {

		Field fields[] = o.getClass().getDeclaredFields();

		int numFields = fields.length;

		for (int currentField = 0; currentField < numFields; currentField++) {

			fields[currentField].setAccessible(true);

			outFile.println("<" + fields[currentField].getType().getName() + "_" + fields[currentField].getName() + ">");
			// Non-primitive fields are expanded while d is above zero, with d reduced by one per
			// level. Primitive and null fields, and every field once d reaches 0, are printed inside
			// DATA tags.
			if (d > 0 && !fields[currentField].getType().isPrimitive() && fields[currentField].get(o) != null)
				getState(fields[currentField].get(o), d-1, outFile);
			else 
				outFile.println("<DATA> " + fields[currentField].get(o) + " </DATA>");
			outFile.println("</" + fields[currentField].getType().getName() + "_" + fields[currentField].getName() + ">");
		}
	}
}
