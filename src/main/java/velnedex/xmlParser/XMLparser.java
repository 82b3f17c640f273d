package velnedex.xmlParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a state dump written by velnedex.statedump.dumpObjectState, one tag per line, and lists
 * its fields. A top-level field is named <className>.<field>, a nested one <enclosing field's
 * name>.<field>, so the fields of two dumps pair by name. A field holding nested fields has no
 * value of its own, and <nullfield> reads as the value "null". The dump is not required to be
 * well formed: one cut off by an exception gives the fields read before the cut.
 */
public class XMLparser {

	public List<ClassField> getFieldData(String fileName) {
		List<ClassField> fields = new ArrayList<ClassField>();
		// open fields, innermost first; the prefix of each is the name of the field around it
		LinkedList<ClassField> open = new LinkedList<ClassField>();
		LinkedList<Boolean> nested = new LinkedList<Boolean>();
		String className = "";
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("<className>")) {
					className = between(line, "<className>", "</className>");
				} else if (line.equals("<field>")) {
					open.addFirst(new ClassField());
					nested.addFirst(Boolean.FALSE);
				} else if (open.isEmpty()) {
					continue;
				} else if (line.startsWith("<name>")) {
					String prefix = open.size() > 1 ? open.get(1).getName() : className;
					open.getFirst().setName(prefix + "." + between(line, "<name>", "</name>"));
					fields.add(open.getFirst());
				} else if (line.startsWith("<type>")) {
					open.getFirst().setType(between(line, "<type>", "</type>"));
				} else if (line.startsWith("<f_value>")) {
					if (line.endsWith("</f_value>")) {
						open.getFirst().setValue(between(line, "<f_value>", "</f_value>"));
					} else {
						nested.set(0, Boolean.TRUE);
					}
				} else if (line.equals("<nullfield></nullfield>")) {
					open.getFirst().setValue("null");
				} else if (line.equals("</f_value>")) {
					// fields left open inside the value were cut off
					while (!nested.isEmpty() && !nested.getFirst()) {
						open.removeFirst();
						nested.removeFirst();
					}
					if (!nested.isEmpty()) {
						nested.set(0, Boolean.FALSE);
					}
				} else if (line.equals("</field>")) {
					open.removeFirst();
					nested.removeFirst();
				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fields;
	}

	private String between(String line, String start, String end) {
		int to = line.lastIndexOf(end);
		return line.substring(start.length(), to < start.length() ? line.length() : to);
	}
}
