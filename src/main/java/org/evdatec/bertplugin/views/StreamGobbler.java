package org.evdatec.bertplugin.views;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a child process's stream so the child never blocks on a full pipe, printing each line
 * with the stream's name.
 */
public class StreamGobbler extends Thread {

	private String name;
	private InputStream stream;

	public StreamGobbler(String name, InputStream stream) {
		this.name = name;
		this.stream = stream;
	}

	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = br.readLine()) != null) {
				System.out.println(name + "> " + line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
