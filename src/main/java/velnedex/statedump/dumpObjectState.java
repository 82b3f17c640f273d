package velnedex.statedump;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;

public class dumpObjectState
{
	/*
		This global holds the current testcase so that the dump assertion routine knows
		which testcase is causing the object dump to occur. The goal is to have a unique
		filename for every dump that occurs.
	*/
	static String currentTestcase;

	/**
	 * Counts the dumps per base filename so that each dump gets its own file. Stays null until
	 * setDumpTestCase is called, and until then every dump call returns without writing anything.
	 */
	private static HashMap<String, Integer> visitedName;

	public static void setDumpTestCase(String testcase)
	{
		currentTestcase = testcase;
		// Starting a new test case resets the counters, so file numbering starts over for each
		// test case.
		visitedName = new HashMap<String, Integer>();
	}
	
	public static void dumpExceptionToFile(Exception e, String filename) {
		
		if (visitedName == null) {
			return ;
		}
		
		try {
			Integer i = visitedName.get(filename);
			String ext = "";
			if (i == null) {
				visitedName.put(filename, 1);
			}
			else {
				// The first dump has no suffix and later ones are numbered. For base "a" and test
				// case "t" the files are a.t, a.t.1, a.t.2 and so on. This map is shared with
				// object dumps, so both kinds share one counter per base name.
				ext = "." + i.toString();
				visitedName.put(filename, new Integer(i.intValue() + 1));
			}


			FileOutputStream out = new FileOutputStream(filename + "." + currentTestcase + ext);
			dumpExceptionToStream(e,new PrintStream(out));
			out.close();
		} catch (Exception e1) {
			System.err.println("Exception caught: " + e1);
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the class name of an exception as a state dump.
	 *
	 * @param e
	 * @param outstream
	 */
	public static void dumpExceptionToStream(Exception e, PrintStream outstream) {

		outstream.println("<state>");

		outstream.println(" <class>");
		if (e == null) {
			outstream.println("NULL");
		} else {
			outstream.println("  <className>" + e.getClass().getName() + "</className>");
		}
		outstream.println(" </class>");

		outstream.println("</state>");
	}
	
	
	public static void dumpObjectStateToStream(Object o, int depth, PrintStream outstream) {
		outstream.println("<state>");

		outstream.println(" <class>");
		if ( o == null ) {
			outstream.println("NULL");
		} else {
			outstream.println("  <className>" + o.getClass().getName() + "</className>");
			dumpObjectStateToStreamRecursively(
					o,
					depth,
					"   ",
					outstream
			);
		}

		outstream.println(" </class>");

		outstream.println("</state>");
	}


	public static void dumpObjectStateToStreamRecursively(
			Object o,
			int depth,
			String indent,
			PrintStream outstream
	) {
		if (o == null) {
			outstream.println(indent + "<nullfield></nullfield>");
			return;
		}

		try {
			for (Field field : o.getClass().getDeclaredFields()) {


				outstream.println(indent + "<field>");
				// A field of a module that is not open to this code (a JDK class without
				// --add-opens) can't be read: it is listed with no value, and the fields after it
				// are dumped as usual.
				boolean readable = field.trySetAccessible();


				String originalIndent = indent;
				indent = indent + " ";

				outstream.println(indent + "<name>" + field.getName() + "</name>");
				outstream.println(indent + "<type>" + field.getType().getName() + "</type>");
				outstream.print(indent + "<f_value>");

				// Primitives have to be treated differently than objects with respect to how they're stored

				if (!readable) {
					// no value
				}
				else if(field.getType().isPrimitive() || treatAsPrimitive(field.getType().getName())) {
					// String and Integer fields may be null, so null is checked before the value
					// is printed.
					if ((field.get(o)==null) || field.get(o).equals(null)) {
						outstream.print("null");
					}
					else {
						// Primitives are dumped in raw form
						outstream.print(field.get(o));
					}
				}
				else { // object is not primitive
					if ( depth > 0) { // just repeat the whole routine at a lesser depth
						outstream.println("");
						dumpObjectStateToStreamRecursively(
								field.get(o),
								depth - 1,
								indent+" ",
								outstream
						);
					} else { // print the hashcode of the field
						outstream.print(field.hashCode());
					}
				}

				outstream.println("</f_value>");
				// The indent is restored so that every field of this object starts at the same
				// level.
				indent = originalIndent;


				outstream.println(indent + "</field>");
			}
		} catch (Exception e) {
			System.err.println("Exception thrown: " + e);
            e.printStackTrace();
		}
	}

	public static void dumpObjectStateToFile(long l, int depth, String filename) {
		// The value is boxed, so the dump lists the wrapper class's declared fields.
		dumpObjectStateToFile(new Long(l), depth, filename );
	}

	public static void dumpObjectStateToFile(int i, int depth, String filename) {
		dumpObjectStateToFile(new Integer(i),depth,filename);
	}

	public static void dumpObjectStateToFile(Object o, int depth, String filename) {
		
		if (visitedName == null) {
			return ;
		}
		
		
		Integer i = visitedName.get(filename);
		String ext = "";
		if (i == null) {
			visitedName.put(filename, new Integer(1));
		}
		else if (i.intValue() > 2000) {
			return;
		}
		else {
			ext = "." + i.toString();
			visitedName.put(filename, new Integer(i.intValue() + 1));
		}
		
		
		try {
			String newfilename = filename + "." + currentTestcase + ext;
			FileOutputStream out = new FileOutputStream(newfilename);
			dumpObjectStateToStream(o, depth, new PrintStream(out));
			out.close();
		} catch (Exception e) {
			System.err.println("Exception caught: " + e);
            e.printStackTrace();
		}
	}
	
	/**
	 * These reference types are printed through their string form instead of being expanded.
	 */
	private static boolean treatAsPrimitive(String fieldType) {
		return fieldType.equals("java.lang.String") ||
		fieldType.equals("java.lang.Integer") ||
		fieldType.equals("java.lang.Character");
	}
	
}
