/*
 * Compares the field lists parsed from two XML state files and logs, by field name, which fields
 * were added, removed or changed in value. The constructor picks the log stream and parses both
 * files; findDiff then writes the differences and, when the log is a file, closes it at the end.
 */
package velnedex.xmlParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

public class XMLdiff {

	private List<ClassField> fieldListV1;
	private List<ClassField> fieldListV2;

	private PrintStream log;

	public XMLdiff(String xmlV1Name, String xmlV2Name, String outputFileDirectory, boolean logToFile) {
		if(logToFile) {
			try {
				// Append mode keeps the results of earlier runs in the same log file.
				log  = new PrintStream(new FileOutputStream(outputFileDirectory + "/log.xmlDiff.txt",true));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		} else {log = System.out;}


		log.println("File: "+ xmlV1Name);
		fieldListV1 = new XMLparser().getFieldData(xmlV1Name);

		fieldListV2 = new XMLparser().getFieldData(xmlV2Name);
	}

	public void findDiff() {
		String indent = "      ";

		// First pass: a name in version 2 with no match in version 1 counts as added.
		for(int i = 0; i < fieldListV2.size(); i++) {
			String fieldName = fieldListV2.get(i).getName();
			int v1Index = getIndex(fieldName, fieldListV1);

			if(v1Index == -1) {
				log.println(indent + fieldName + " has been added.");
			}
		}

		for(int i = 0; i < fieldListV1.size(); i++) {
			String fieldName = fieldListV1.get(i).getName();
			int v2Index = getIndex(fieldName, fieldListV2);
			String v1Value = fieldListV1.get(i).getValue();

			if(v2Index == -1) {
				log.println(indent + fieldName + " has been removed.");
			} else {
				String v2Value = fieldListV2.get(v2Index).getValue();
				// Two null values count as equal; a null on only one side is reported, e.g. null
				// against "4".
				if(v1Value == null) {
					if(v2Value != null) {
						log.println(indent + fieldName + ": Version 1 - null, Version 2 - " + v2Value);
					}						
				} else if(v2Value == null) {
					if(v1Value != null) {
						log.println(indent + fieldName + ": Version 1 - " + v1Value + ", Version 2 - null");
					}			
				} else if(!v1Value.equals(v2Value)) {					
					log.println(indent + fieldName + ": Version 1 - " + v1Value + ", Version 2 - " + v2Value);
				}
			}
		}
		// the log file is complete once the differences are written
		if (log != System.out) {
			log.close();
		}
	}

	/**
	 * Linear search that returns the first match, so a duplicate name is always compared with its
	 * first occurrence; returns -1 when the name is absent.
	 */
	private int getIndex(String name, List<ClassField> list) {
		for(int i = 0; i < list.size(); i++) {
			if(list.get(i).getName().equals(name))
				return i;
		}

		return -1;
	}

	private void printList(List<ClassField> fieldList) {
		System.out.println("# of Fields = " + fieldList.size() + ".");
		for(int i = fieldList.size() - 1; i >= 0; i--) {
			log.println("Name: " + fieldList.get(i).getName());
			log.println("Type: " + fieldList.get(i).getType());
			log.println("Value: " + fieldList.get(i).getValue());
		}
	}

}
