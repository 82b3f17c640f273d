/*
 * Runs once the workbench has started, turning the workspace root's location into a filesystem
 * path and building from it the BertLog that the rest of the plug-in shares through the static log
 * field.
 */
package org.evdatec.bertplugin.views;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IStartup;

public class BertStartup implements IStartup {
	IPath workspacePath;
	/**
	 * Stays null until earlyStartup runs; BertView's double-click action and openEditor call
	 * writeLog on it, so they rely on startup having finished first.
	 */
	public static BertLog log;

	@Override
	public void earlyStartup() {
		System.out.println("builder startup");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		URI rootUri = root.getLocationURI();
		// getPath takes the decoded path part of the location URI, and wrapping it in Path lets
		// toOSString give BertLog the path with the platform's separators.
		workspacePath = new Path(rootUri.getPath());
		log=new BertLog(workspacePath.toOSString());
		log.writeLog("BERT start up");
	}

	private String getProjectName(String path){
		List<String> breakDownPath=new ArrayList<String>();
		String seperator="\\";
		if (path.contains("/"))
			seperator="/";
		StringTokenizer st = new StringTokenizer(path, seperator);
		while (st.hasMoreTokens()) {
			breakDownPath.add(st.nextToken());
		}
		int size = breakDownPath.size();

		return breakDownPath.get(size - 1);
	}
	private String getNewPath(String path){
		String seperator="\\";
		if (path.contains("/"))
			return path;
		List<String> breakDownPath=new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(path, seperator);
		while (st.hasMoreTokens()) {
			breakDownPath.add(st.nextToken());
		}
		int size = breakDownPath.size();
		StringBuffer buf=new StringBuffer(150);
		for(int i=0;i<size;i++){
			buf.append(breakDownPath.get(i));
			buf.append("/");
		}
		String bufString=buf.toString();
		String newPath=bufString.substring(0, bufString.length()-1);
		return newPath;
	}

}
