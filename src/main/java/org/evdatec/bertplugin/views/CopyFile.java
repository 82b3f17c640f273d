/*
 * Copies Java sources and class files into a snapshot tree inside the project and keeps a
 * per-class version count. defineDestPath maps a source path to its place under "version/new" or
 * "version/old", creating folders on the way, and copyFile then writes the bytes there. copyNewVer
 * and copyOrginal both chain these two steps. getVersionOfClass keeps a text map of path and count
 * pairs and raises one class's count on each call.
 */
package org.evdatec.bertplugin.views;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;

public class CopyFile {

	public void copyNewVer(IPath path, String qualName, String projectName) throws IOException{
        File fromFile;
        File toFile;
 
		System.out.println("project name: " + projectName);

		String destPath = defineDestPath(path.toString(), projectName, true);
		System.out.println("dest path: "+ destPath);
 
		fromFile = path.toFile();
		toFile = new File(destPath);

		copyFile(fromFile, toFile);

    }
	
	/**
	 * Rewrites the whole map file and returns the class's new count. With a map holding
	 * "/p/A.java" then "2", asking for "/p/A.java" writes "3" in place of "2" and returns 3; a
	 * name not found is appended with count 1.
	 */
	public int getVersionOfClass(String versionPath, String absClassName) throws IOException {
		int verResult = 0;
		String verFilePath = versionPath.concat("_file_version_map.txt");
        File verFile = new File(verFilePath);
        
        if (!verFile.exists()) {
        	verFile.createNewFile();
        }
        
        // The map is read in full before the FileWriter below opens it, because opening it
        // truncates the file.
        String verFileString = readFileAsString(verFilePath);
        
        StringTokenizer st = new StringTokenizer(verFileString, "\n");
        FileWriter to = new FileWriter(verFile);
        BufferedWriter out = new BufferedWriter(to);
        
        // the map file holds pairs of lines: class path, then its version number
        while (st.hasMoreTokens()) {
        	
        	String tmp = st.nextToken();
			// A path line ended by "\r\n" loses its "\r" before the compare.
			String nextToken = tmp.endsWith("\r") ? tmp.substring(0, tmp.length()-1) : tmp;
			
			if (nextToken.equals(absClassName)) {
			    String verNum = st.nextToken();

			    try {
			    	// An unparsable count leaves verResult at its value before the increment, so a
			    	// first match then counts as 1.
			    	verResult = Integer.parseInt(verNum.trim());
			    } catch (NumberFormatException nfe) {
			    	System.out.println("NumberFormatException: " + nfe.getMessage());
				}
			    verResult++;
			    out.write(nextToken);
			    out.newLine();
			    out.write(Integer.toString(verResult)); 
			    out.newLine();
			    
			} else {
			    out.write(nextToken);
			    out.newLine();
			    out.write(st.nextToken());
			    out.newLine();
		    }
			
        }
        
        // verResult is zero here when no pair matched, since a stored count of zero or more leaves
        // it at one or higher.
        if (verResult==0) {
			verResult++;
			out.write(absClassName);
		    out.newLine();

			out.write(Integer.toString(verResult)); 
		    out.newLine();
        } 
        
        out.close();
        
        return verResult;
		
	}
		
	/**
	 * Reads with the platform's default charset, 1024 characters at a time, and joins the chunks.
	 */
	private String readFileAsString(String filePath) throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
    }
    
	//store whole path in String, using / as separator
    private List<String> getBreakDownPath(String classAbsPath) {
    	// StringTokenizer drops empty segments, so "/a//b" gives [a, b] with no empty entries.
    	List<String> breakDownPath = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(classAbsPath,"/");
		
		while (st.hasMoreTokens()){
			breakDownPath.add(st.nextToken());
		}
		
		return breakDownPath;
    }
    
    public void copyOldVer(IPath path, String projectName) throws IOException {    	
    }
    
    /**
     * A missing source makes this a silent no-op; a directory or unreadable source throws
     * IOException before anything is written.
     */
    public void copyFile(File source, File dest) throws IOException {        
        
        if (source.exists()) {
        	
        	if (!source.isFile()) {
        		 throw new IOException("FileCopy: "
             			  + "can't copy directory: "
       		      + source.getPath());
        	}
        	
        	if (!source.canRead()) {
        		throw new IOException("FileCopy: "
        				+"source file is unreadable: "
        				    +source.getPath());
        	}
        	
        	if( dest.isFile() ) {
        		if (!dest.exists()) {
        			dest.createNewFile();
        		} else {
        			dest.delete();
        			dest.createNewFile();
        		}
        	}
        }
        
        if (source.exists()) {
        	  FileChannel in = null, out = null;
        	  try { 
        	    in = new FileInputStream(source).getChannel();
        	    out = new FileOutputStream(dest).getChannel();
        	 
        	    long size = in.size();
        	    // The whole source is mapped read-only and written to the destination channel in
        	    // one call; the finally block closes both channels even if mapping or writing
        	    // fails.
        	    MappedByteBuffer buf =
        	      in.map(FileChannel.MapMode.READ_ONLY, 0, size);
        	    
        	    out.write(buf);
        	   
        	  } finally {
        	    if (in != null)in.close();
        	    if (out != null)out.close();
        	  }
        }

    }
	
	/**
	 * Inserts "version/new" (or "version/old") after the first segment equal to projectName, drops a
	 * later "src" or "bin", and creates each directory on the way. Example:
	 * "/home/u/ws/proj/src/a/B.java" with "proj" gives "/home/u/ws/proj/version/new/a/B.java".
	 */
	public String defineDestPath(String classAbsPath, String projectName, boolean isNew) throws IOException {
		List<String> breakDownPath = getBreakDownPath(classAbsPath);
		
		int size = breakDownPath.size();
		int tmp = -1;
		int projectTemp = -1;
		
		StringBuffer buf= new StringBuffer(150);
		
		// StringTokenizer drops the leading "/", so on non-Windows systems it is put back to keep
		// the result absolute.
		if(!System.getProperty("os.name").startsWith("Win")) {
			buf.append("/");
		}
		
		for (int i= 0; i< size; i++) {
			
			buf.append(breakDownPath.get(i));
			buf.append("/");
			
			// only the first such segment: a package or folder inside the project may bear its name too
			if (breakDownPath.get(i).equals(projectName) && projectTemp == -1) {
				
				buf.append("version");
				buf.append("/");
				
				File verDir = new File(buf.toString());
		        
		        if (!verDir.exists()) {
		        	// mkdir makes one level only, so "version" is created before "new" or "old"
		        	// inside it.
		        	verDir.mkdir();
              	}
		        
		        if (isNew) {
		        	buf.append("new");
		        	buf.append("/");
		        } else {
		        	buf.append("old");
		        	buf.append("/");
		        }

		        verDir = new File(buf.toString());
		        if (!verDir.exists()) {
		        	verDir.mkdir();
              	}
		        
				projectTemp = i;
				
			} else if (breakDownPath.get(i).equals("src")|| breakDownPath.get(i).equals("bin")) {
				// Only a src or bin after the project segment is dropped, so
				// "/ws/src/proj/src/A.java" keeps its first "src". Cutting four characters removes
				// the "src/" or "bin/" just appended.
				if (projectTemp != -1 && i>projectTemp) {
					tmp=i;
			    
			        //remove "src/" or "bin/" from path
			        buf.delete(buf.length()-4, buf.length());
				}
			}

			else if (tmp!= -1) {

				// Folders after the dropped src or bin are created one by one as the walk reaches
				// them, all but the last segment, which is the file name.
				if (i>=tmp && i< size-1) {
					File verDir = new File(buf.toString());
					if (!verDir.exists()) {
						verDir.mkdir() ;
					}
				}
			}
		}
		// Cuts the trailing "/". If no segment equals projectName, nothing is inserted and the
		// input path comes back unchanged, with the leading "/" on non-Windows systems.
		return buf.substring(0, buf.length()-1);
	}
	
	public void copyOrginal(String path, String projectName) throws IOException {
		
		// The path goes to defineDestPath as given, so it must already use "/" separators.
		String destPath = defineDestPath(path, projectName, true);
		
		File fromFile = new File(path);
        File toFile = new File(destPath);
		
		System.out.println("save file from "+fromFile.toString()+" to "+toFile.toString());
		
		copyFile(fromFile, toFile);
		
	}
	
}
