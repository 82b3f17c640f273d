/*
 * Dumps objects with dumpObjectState and reads them back with XMLparser.getFieldData. It returns
 * one ClassField per field, named with dots from the outer class down through nested objects.
 * parse keys the fields by name and checks that no two share one. The tests compare values for
 * nested fields, null references and fields the dump cannot read.
 */
package velnedex.xmlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import velnedex.statedump.dumpObjectState;

public class XMLparserTest {

	static class Inner {
		int x;
	}

	/**
	 * Outer holds a primitive, a set nested object and a null reference.
	 */
	static class Outer {
		int a = 1;
		Inner inner = new Inner();
		Inner none;
	}

	static class Dated {
		// java.time is not opened to the dump, so its private fields can't be read
		LocalDate date = LocalDate.of(2020, 1, 1);
		String after = "kept";
	}

	/**
	 * A new folder and a distinct test case on each call give a known file name: the path plus "."
	 * and the test case.
	 */
	private Map<String, ClassField> parse(Object o, String testcase) throws Exception {
		File dir = Files.createTempDirectory("dumps").toFile();
		dumpObjectState.setDumpTestCase(testcase);
		dumpObjectState.dumpObjectStateToFile(o, 1, dir + "/out-A.m.state");
		Map<String, ClassField> fields = new HashMap<String, ClassField>();
		List<ClassField> list = new XMLparser().getFieldData(dir + "/out-A.m.state." + testcase);
		for (ClassField field : list) {
			fields.put(field.getName(), field);
		}
		// Equal sizes show that every name is unique, since a duplicate would overwrite an entry
		// in the map.
		assertEquals(list.size(), fields.size());
		return fields;
	}

	@Test
	public void nestedAndNullFieldsOfTwoDumpsPairByName() throws Exception {
		Outer second = new Outer();
		second.inner.x = 3;
		second.none = new Inner();
		// v1 dumps a new Outer: a = 1, inner.x = 0 and none null. v2 has inner.x = 3 and none
		// holding a new Inner whose x is 0.
		Map<String, ClassField> v1 = parse(new Outer(), "T.t1");
		Map<String, ClassField> v2 = parse(second, "T.t2");
		String outer = Outer.class.getName();
		assertEquals("1", v1.get(outer + ".a").getValue());
		assertEquals("int", v1.get(outer + ".a").getType());
		// A field holding an object has a null value; its own fields follow as separate entries.
		assertNull(v1.get(outer + ".inner").getValue());
		assertEquals("0", v1.get(outer + ".inner.x").getValue());
		assertEquals("3", v2.get(outer + ".inner.x").getValue());
		// A null reference is listed with the text "null" and has no child entries, so none.x is
		// absent from v1.
		assertEquals("null", v1.get(outer + ".none").getValue());
		assertNull(v2.get(outer + ".none").getValue());
		assertEquals("0", v2.get(outer + ".none.x").getValue());
		assertNull(v1.get(outer + ".none.x"));
	}

	@Test
	public void fieldsThatCannotBeReadAreListedWithNoValue() throws Exception {
		Map<String, ClassField> fields = parse(new Dated(), "T.t3");
		String dated = Dated.class.getName();
		// its public fields are read, its private ones listed with no value, and the dump goes on
		assertEquals(fields.keySet().toString(), 11, fields.size());
		assertNull(fields.get(dated + ".date").getValue());
		assertNotNull(fields.get(dated + ".date.EPOCH").getValue());
		// An unreadable private field has an empty string as its value, while the object-valued
		// field date itself has null.
		assertEquals("", fields.get(dated + ".date.year").getValue());
		assertEquals("kept", fields.get(dated + ".after").getValue());
	}
}
