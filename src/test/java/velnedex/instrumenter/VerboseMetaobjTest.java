/*
 * Runs javassist's reflective Loader on Birthdays, which makes Person reflective with
 * VerboseMetaobj as its metaobject and then runs Person.main. Each reflected call to birthday
 * prints a line and appends Person's fields to out.txt in the working folder. The call still
 * returns the real result.
 */
package velnedex.instrumenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import velnedex.Tools;

public class VerboseMetaobjTest {

	@Test
	public void eachReflectedCallAppendsTheFieldsAndReturnsTheRealResult() throws Exception {
		// main calls birthday twice, taking age from 41 to 42 and then printing 43.
		File classes = Tools.compile("ageCalculator/Person.java", "package ageCalculator;\n"
				+ "public class Person {\n\tprivate int age = 41;\n\tprivate String name = \"Ann\";\n\tprivate String nick;\n"
				+ "\tpublic int birthday() { return ++age; }\n"
				+ "\tpublic static void main(String[] args) {\n\t\tPerson p = new Person();\n"
				+ "\t\tp.birthday();\n\t\tSystem.out.println(\"age \" + p.birthday());\n\t}\n}\n",
				"ageCalculator/Birthdays.java", "package ageCalculator;\n"
				+ "public class Birthdays {\n\tpublic static void main(String[] args) throws Throwable {\n"
				+ "\t\tjavassist.tools.reflect.Loader cl = (javassist.tools.reflect.Loader) Birthdays.class.getClassLoader();\n"
				+ "\t\tcl.makeReflective(\"ageCalculator.Person\", \"velnedex.instrumenter.VerboseMetaobj\", \"javassist.tools.reflect.ClassMetaobject\");\n"
				+ "\t\tcl.run(\"ageCalculator.Person\", args);\n\t}\n}\n");
		// the metaobject's lookup of ageCalculator.PersonTest finds no such class here
		String output = Tools.java(classes, classes, "javassist.tools.reflect.Loader", "ageCalculator.Birthdays");
		assertTrue(output, output.contains("Method call made birthday") && output.contains("age 43"));
		String dumps = Tools.read(new File(classes, "out.txt"));
		// The dumps show age as 41 and as 42, so each call's fields are written before that call's
		// increment.
		assertTrue(dumps, dumps.contains("<int_age>\n<DATA> 41 </DATA>\n</int_age>"));
		assertTrue(dumps, dumps.contains("<int_age>\n<DATA> 42 </DATA>\n</int_age>"));
		// One name element per dump makes two, one for each call.
		assertEquals(dumps, 2, dumps.split("<java.lang.String_name>").length - 1);
		// nick is never assigned, so its data is null.
		assertTrue(dumps, dumps.contains("<java.lang.String_nick>\n<DATA> null </DATA>\n</java.lang.String_nick>"));
	}
}
