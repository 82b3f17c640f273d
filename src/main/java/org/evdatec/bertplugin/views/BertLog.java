package org.evdatec.bertplugin.views;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The plug-in's log: each message is appended as a line to bert.log in the given folder.
 */
public class BertLog {

	public static final String LOG_FILE_NAME = "bert.log";

	private File logFile;

	public BertLog(String workspaceFolder) {
		logFile = new File(workspaceFolder, LOG_FILE_NAME);
	}

	public synchronized void writeLog(String message) {
		try {
			FileWriter fw = new FileWriter(logFile, true);
			fw.write(message + "\n");
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
