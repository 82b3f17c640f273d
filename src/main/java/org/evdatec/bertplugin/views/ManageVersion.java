/*
 * Keeps two snapshots of a project's .java and .class files under the project's "version" folder.
 * createVersion, the only public method, acts when any saved path lies outside that folder. On the
 * first run it fills "version/new" from the whole project; afterwards it deletes "version/old",
 * renames "new" to "old" and takes a fresh "new" snapshot. saveAllFilesForVersion walks the
 * project tree and hands each file to CopyFile, which computes and creates the mirrored path.
 */
package org.evdatec.bertplugin.views;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ManageVersion {

	public void createVersion(List<String> listOfSavedFiles, List<IPath> listOfAbsSavedPaths, int currentSysVer, IProject project) throws IOException {
		// When a saved file lies outside the version folder, the current "new" snapshot
		// becomes "old" and a fresh "new" snapshot of the project is taken
		if (listOfSavedFiles== null || listOfSavedFiles.size()==0) {
			return;
		}
		
		if (listOfAbsSavedPaths==null || listOfAbsSavedPaths.size()==0) {
			return;
		}
		
		URI projectUri = project.getLocationURI();
		
		IPath projectPath = new Path(projectUri.getPath());
		
		// One saved path outside "<project>/version/" is enough to take a snapshot. If every saved
		// path lies inside the snapshot folders, the method returns early below; with the project
		// at /ws/proj, a save of /ws/proj/src/A.java sets newfile.
		boolean newfile = false;
		for (int i=0; i< listOfAbsSavedPaths.size(); i++) {
			System.out.println("saved paths1: " +listOfAbsSavedPaths.get(i));
			if (!listOfAbsSavedPaths.get(i).toString().contains(projectPath.toString().concat("/version/"))) {
				newfile = true;
			}
		}
		
		if (!newfile) {
			return;
		}
		
		String oldVerPath = projectPath.toString().concat("/version/old/");
		String newVerPath = projectPath.toString().concat("/version/new/");

		File newVerDir = new File(newVerPath);
		File oldVerDir = new File(oldVerPath);
		List<String> fileList = new ArrayList<String>();
		
		// the version folder too, on the first save of a project that has none yet
		if (!newVerDir.exists()) {
			newVerDir.mkdirs();
		}

		// An empty "new" folder, including one just created above, means no snapshot exists yet,
		// so nothing moves to "old".
		if (newVerDir.listFiles().length <= 0) {
			//new folder is empty: take the first snapshot, there is no old version yet
			System.out.println("first time to create new dir");
			System.out.println("create version dir new");
			
			try {
				saveAllFilesForVersion(projectPath.toFile(), getProjectName(projectPath.toString()));
				BertStartup.log.writeLog("All new version file saved!");
			}
			catch (IOException e1) {
				e1.printStackTrace();

			}
		} else { 	
			// The old snapshot is emptied entry by entry, because File.delete fails on a non-empty
			// folder; renameTo below then moves "new" into its place.
			if(oldVerDir.exists()){

				File[] oldFileListOriginal = oldVerDir.listFiles();

				for (int j =0; j< oldFileListOriginal.length; j++) {

					System.out.println("try to delete"+oldFileListOriginal[j].getAbsolutePath());
					deleteAllFiles(oldFileListOriginal[j]);
				}

				if(oldVerDir.delete()) {
					System.out.println("old dir removed");
				} else {
					System.out.println("fail to remove old dir");
				}
			}
			if(newVerDir.renameTo(oldVerDir)) {
				System.out.println("rename succeeded");
			} else {
				System.out.println("fail to rename");
			}

			// After a successful rename "new" no longer exists and is recreated for the fresh
			// snapshot; if the rename failed, "new" still exists and no snapshot is taken.
			File newVerDirAgain = new File(newVerPath);

			if (!newVerDirAgain.exists()) {
				newVerDirAgain.mkdir();
				System.out.println("create version dir new");
				
				try {
					saveAllFilesForVersion(projectPath.toFile(), getProjectName(projectPath.toString()));
					BertStartup.log.writeLog("All new version file saved!");
				}
				catch (IOException e1) {
					e1.printStackTrace();

				}
			}

		}
					
	}
	
	/**
	 * Every occurrence of "dumped" is replaced, so "/p/dumped/A.java.2" with "old" gives
	 * "/p/old/A.java.2".
	 */
	private List<String> listWhereToCopy(List<String> copyFromList, String versionDir){
		List<String> resultList = new ArrayList<String>();
		
		for (int i=0; i<copyFromList.size(); i++) {
			String path = copyFromList.get(i);
			resultList.add(path.replace("dumped", versionDir));
		}
		
		return resultList;
	}
	
	/**
	 * A path line sets fileName to its last "/" segment; any other line appends "." plus the line
	 * to fileName and adds dumpedPath plus that name. So "/p/src/A.java" followed by "2" adds
	 * dumpedPath + "A.java.2".
	 */
	private List<String> listWhatToCopy(File newSysVerMapFile, String dumpedPath) throws IOException{
		List<String> resultList = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(newSysVerMapFile));
		String thisLine;
		String fileName = null;
		List<String> tokenList = new ArrayList<String>();
		StringTokenizer st;
		
		while((thisLine = reader.readLine())!=null) {
			if (thisLine == "\n") {
				
			} else  {
				if (!thisLine.endsWith(".java") && !thisLine.endsWith(".class")) {
					fileName=fileName.concat("."+thisLine);
					resultList.add(dumpedPath.concat(fileName));
				} else {
					st= new StringTokenizer (thisLine, "/");
					while (st.hasMoreTokens()) {
						tokenList.add(st.nextToken());
					}
					fileName=tokenList.get(tokenList.size()-1);
				}
			}
		 }
		return resultList;
	}
	
	/**
	 * Writes each saved path as one line followed by a count line of 1.
	 */
	private void writeSysVerMapFile(File newSysVerMapFile, List<String> listOfSavedFiles) throws IOException {
		FileWriter to = new FileWriter(newSysVerMapFile);
        BufferedWriter out = new BufferedWriter(to);
		for (int i=0; i< listOfSavedFiles.size(); i++) {
		    out.write(listOfSavedFiles.get(i));
		    out.newLine();
		    out.write(Integer.toString(1));
		    out.newLine();
		}
		
		out.close();
			
	}
	/**
	 * Copies the previous map, raising by one the count line after each saved path and appending
	 * unseen saved paths at 1. Previous "A","3","B","1" with saved [B, C] gives
	 * "A","3","B","2","C","1". listOfSavedFiles changes in place: a matched name is removed so it
	 * matches only once, then re-added at the end, leaving [C, B].
	 */
	private void writeSysVerMapFile(File newSysVerMapFile, String prevSysVerMapFile, List<String> listOfSavedFiles, String versionPath) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(prevSysVerMapFile));
		FileWriter to = new FileWriter(newSysVerMapFile);
        BufferedWriter out = new BufferedWriter(to);
		String thisLine;
		List<String> tempList = new ArrayList<String>();
		boolean updateVer = false;
		int newVerNum = -1;
		
		while((thisLine = reader.readLine())!=null) {
			
			if (updateVer){
				newVerNum = Integer.parseInt(thisLine.trim());
				newVerNum ++;
				out.write(Integer.toString(newVerNum));
			    out.newLine();
				updateVer=false;
			} else {
				out.write(thisLine);
			    out.newLine();
			    
			  
			    for (int i=0; i< listOfSavedFiles.size(); i++) {
			    	if (thisLine.equals(listOfSavedFiles.get(i))) {
						updateVer = true;
						tempList.add(listOfSavedFiles.get(i));
						listOfSavedFiles.remove(i);
						break;
					} 
			    }
			}
		}
		
		if (listOfSavedFiles.size()>0) {
			//new class
			for (int i=0; i< listOfSavedFiles.size(); i++) {
			    out.write(listOfSavedFiles.get(i));
			    out.newLine();
			    out.write(Integer.toString(1));
			    out.newLine();
			}
		} 

		for (int i=0; i<tempList.size(); i++) {
			listOfSavedFiles.add(tempList.get(i));
		}
		for (int i=0; i<tempList.size(); i++) {
			tempList.remove(i);
		}
		out.close();
	}
	
	/**
	 * ".../version/" with 4 gives ".../version/4.txt"; returns null when that file does not exist.
	 */
	private String getSysVerMapFile(String versionPath, int prevSysVer){
		
		String mapFilePath = Integer.toString(prevSysVer).concat(".txt");
		mapFilePath = versionPath.concat(mapFilePath);
		
        File resultFile = new File(mapFilePath);
        
        if (!resultFile.exists()) {
			return null;
		}
        
        return mapFilePath;
	}
	
	/**
	 * Uses the same naming as getSysVerMapFile, but creates the file empty when missing and
	 * returns it either way.
	 */
	private File createSysVerMapFile(String versionPath, int currentSysVer) throws IOException{
	
		String mapFilePath = Integer.toString(currentSysVer).concat(".txt");
		mapFilePath = versionPath.concat(mapFilePath);
		
        File resultFile = new File(mapFilePath);
                
		if (!resultFile.exists()) {

			resultFile.createNewFile();
			
       }
       return resultFile;
	} 
	
	/**
	 * Splits on "/" if the path has one and on "\" otherwise, then returns the last segment:
	 * "/ws/proj" gives "proj".
	 */
	private String getProjectName(String path) {
    	List<String> breakDownPath = new ArrayList<String>();
    	String seperator = "\\";
    	
    	if (path.contains("/")) {
    		seperator="/";
    	}
    	
		StringTokenizer st = new StringTokenizer(path,seperator);
		
		while (st.hasMoreTokens()){
			breakDownPath.add(st.nextToken());
		}
		int size = breakDownPath.size();
		
		return breakDownPath.get(size-1);		
	}
	
	/**
	 * Rebuilds the path through the first segment equal to projectName, appends "version/" and
	 * creates that folder. With no such segment, it returns the whole path plus "/" and creates
	 * nothing.
	 */
	private String getVersionPath(IPath path, String projectName) {
		StringBuffer buf= new StringBuffer(150);
		if(!System.getProperty("os.name").startsWith("Win")) {
			buf.append("/");
		}
		StringTokenizer st = new StringTokenizer(path.toString(),"/");
		while (st.hasMoreTokens()){
			
			String next = st.nextToken();
			
			buf.append(next);
			buf.append("/");
			
			if (next.equals(projectName)) {
				
				buf.append("version");
				buf.append("/");
								
				File verDir = new File(buf.toString());
		        
		        if (!verDir.exists()) {
		        	verDir.mkdir();
		        }
			    break;
				
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Children go first, since a folder must be empty to delete; a failed folder delete is silent,
	 * while a failed file delete is printed.
	 */
	private void deleteAllFiles(File dir) throws IOException {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	        	deleteAllFiles(new File(dir, children[i]));
	        }
	            
	        dir.delete();
	   }
	    else {

	    if (!dir.delete()){
	        System.out.println(dir.getAbsolutePath() +" can not be removed!");
	    }
	    }
	}
	
	/**
	 * Splits on "\" and joins with "/", so "C:\ws\proj\A.java" becomes "C:/ws/proj/A.java";
	 * doubled backslashes collapse into one separator.
	 */
	private String getNewPath(String path) {
		String seperator = "\\";
		
		if (path.contains("/")) {
			return path;
		}
		
		List<String> breakDownPath = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(path,seperator);
		
		while (st.hasMoreTokens()){
			breakDownPath.add(st.nextToken());
		}
				
		int size = breakDownPath.size();
		
		StringBuffer buf = new StringBuffer(150);
		
		for (int i= 0; i< size; i++) {
			buf.append(breakDownPath.get(i));
			buf.append("/");
		}
		
		String bufString = buf.toString();
		String newPath = bufString.substring(0, bufString.length()-1);
		
		return newPath;
		
	}
	
	private void saveAllFilesForVersion (File dir, String projectName) throws IOException {
		String path = dir.getAbsolutePath();
		
		// Skipping the "version" folder directly under the project keeps the snapshot from copying
		// its own output.
		if (dir.getName().equals("version") && dir.getParent().endsWith(projectName)) {
			return;
		}
		
		if (dir.isDirectory()) {
			String newPath = getNewPath(path);
			
			CopyFile copyFile = new CopyFile();
			
			// Each folder's mirror is created before its children are walked, so their copies have
			// a parent folder to land in.
			String newVerPath = copyFile.defineDestPath(newPath, projectName, true);
			System.out.println(newPath+" need create dir: "+newVerPath);
	        File newdir = new File(newVerPath);
	        
	        if (!newdir.exists()) {
	        	newdir.mkdir();
	        }
	       
	        String[] children = dir.list();

	        // a folder that can't be listed (no read permission) is left out
	        for (int i=0; children != null && i<children.length; i++) {
	        	saveAllFilesForVersion(new File(dir, children[i]), projectName);
	        }
	        
		} else {
			
			//only store original file in eclipse, no need to store metadata
			if(path.contains(".metadata")) {
				return;
			} 
					
			// Only .java and .class files are copied, always into the "new" snapshot.
			if (path.endsWith(".java") || path.endsWith(".class")) {
				String newPath = getNewPath(path);
				CopyFile copyFile = new CopyFile();
				copyFile.copyOrginal(newPath, projectName);
			    
			}	    
		}
	}
}
