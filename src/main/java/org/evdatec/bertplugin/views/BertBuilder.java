package org.evdatec.bertplugin.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.evdatec.bertplugin.BertPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import velnedex.xmlParser.XMLdiff;

public class BertBuilder extends IncrementalProjectBuilder {

	public static final String BUILDER_ID = "org.evdatec.bertplugin.bertBuilder";
	public static final String MARKER_ID = "org.evdatec.bertplugin.bertBuilderMarker";
	public static IProject currentProject;
	public static List<String> addedFieldList; 
	public static List<String> removedFieldList;



	private int currentSysVer = 0;
	/**
	 * Current selected properties fields
	 */
	private boolean useRandoop;
	private boolean useDefaultTestFolder;
	private boolean useExtraTestFolder;
	private boolean useTestful;
	private String extraTestPath;
	private String maxNumTC;

	/**
	 * Initialize variables
	 */
	public BertBuilder() {
		useRandoop = false;
		useTestful = false;
		useDefaultTestFolder = true;
		useExtraTestFolder = false;
		extraTestPath = "";
		maxNumTC ="";
	}
	
	/**
	 * <b>Description:</b><br> 
	 * Function for recursive delete of a version directory
	 * @param dir Path of version directory
	 * @throws IOException
	 */
	private void deleteAllFiles(File dir) throws IOException{
		// Only files are deleted and the directory tree stays, so the later mkdirs calls matter
		// only on the first run. A path that does not exist is neither a directory nor a deletable
		// file and is left alone.
		if(dir.isDirectory()){
			String[] children = dir.list();
			for(String element : children){
				deleteAllFiles(new File(dir, element));
			}
			return;
		}
		// delete file
		dir.delete(); 
	}
	
	/**
	 * <b>Description:</b><br> 
	 * Function for build service for bert
	 * @param kind
	 * @param args
	 * @param monitor
	 * @return null at any case
	 * @throws CoreException
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
	throws CoreException {
		// Kept static so other classes can reach the project of the latest build. With several
		// projects building, it holds the last one.
		currentProject = getProject();
		monitor.subTask("Beginning bert build for " + getProject().getName());
		BertStartup.log.writeLog("Beginning bert build for " + getProject().getName());
		// nothing to do without a resource delta
		IResourceDelta delta = getDelta(getProject());
		// getDelta returns null on the first build and after a clean, when there is no earlier
		// state to compare with; such builds do nothing here.
		if (delta == null){
			return null;
		}
		else{
			/*
			 * Delete all markers from old builds to avoid duplicate warnings;
			 * stop if they cannot be deleted
			 */
			if (!deleteMarkers(getProject()) )
				return null;
			//Detect compile errors;
			CatchCompileError compileError= new CatchCompileError(getProject());
			//if no compile errors
			if (!compileError.hasCompileErrors()) {
				System.out.println("##### no compileerror #####");
				/*catch the saved files, and the paths meanwhile.*/
				CatchSavedFiles savedFiles = new CatchSavedFiles();
				delta.accept(savedFiles);
				List<String> listOfSavedFiles = savedFiles.getClassList();		
				List<IPath> listOfAbsSavedPaths = savedFiles.getAbsClassList();
				
				// When the visitor found no saved classes, no version is created and nothing is
				// run.
				if(listOfSavedFiles.size()==0 ||listOfAbsSavedPaths.size()==0)
					return null;
					
				/*
				 * To decide whether or not the save contains any files out of version directory
				 */
				boolean newfile = false;
				for (int i=0;i<listOfAbsSavedPaths.size();i++){
					System.out.println("saved paths1: " + listOfAbsSavedPaths.get(i));
					// Paths under "<project>/version/" are copies this builder writes itself. A
					// save made only of such files returns before a version is created. Example:
					// "Proj/version/new/A.java" alone does not count, "Proj/src/A.java" does.
					if (!listOfAbsSavedPaths.get(i).toString().contains(currentProject.getName().concat("/version/"))){
						newfile = true;
						}
				}
				if(!newfile)
					return null;
				
				/*
				 * create a version before invoke BERT
				 */
				currentSysVer++;	
				System.out.println("current system version: " + currentSysVer);
				ManageVersion myManageVersion = new  ManageVersion();
				try {
					myManageVersion.createVersion(listOfSavedFiles, listOfAbsSavedPaths, currentSysVer, currentProject);
				} catch (IOException e) {
					// without the new version there is nothing to compare
					e.printStackTrace();
					return null;
				}
				
				/*
				 * Collect info of field addition / removal
				 */
				CollectASTInfo(listOfSavedFiles, getProject().getLocation());
				
				System.out.println("Invoking BERT");

				invokeExternalApps(listOfSavedFiles, getProject().getLocation());

				updateBertView();
		
				
			} else { // if there is compile error
				System.out.println("##### compileerror(s) occured #####");
			}
			System.out.println("----------------END SESSION-------------------\n\n");
		}
		
		
		return null;
	}
	
	private void CollectASTInfo(List<String> listOfSavedFiles, IPath projectPath) {
		// The static lists are replaced on every run, so they hold the field changes of the latest
		// build only, shared by every builder instance. Before the first run they are null.
		addedFieldList = new ArrayList<String>();
		removedFieldList = new ArrayList<String>();
		for (int i=0;i<listOfSavedFiles.size();i++){
			String savedFileName = listOfSavedFiles.get(i);
		// Only saved .java files outside the version directory are compared. The old and new
		// sources are read from version/old and version/new under the project, by the class name
		// from getChangedClass.
		if (savedFileName.endsWith(".java") && !savedFileName.contains("/version/")) {
						
			String newFileName = projectPath.toString() + "/version/new/";
			String oldFileName = projectPath.toString() + "/version/old/";
			String changedClassName = getChangedClass(savedFileName);
			newFileName += (changedClassName.replace(".", "/") + ".java");
			oldFileName += (changedClassName.replace(".", "/") + ".java");
			ASTParser newParser = ASTParser.newParser(AST.JLS3);
			ASTParser oldParser = ASTParser.newParser(AST.JLS3);
			newParser.setKind(ASTParser.K_COMPILATION_UNIT);
			oldParser.setKind(ASTParser.K_COMPILATION_UNIT);
			BufferedReader newBR = null, oldBR = null;
			try {
				newBR = new BufferedReader(new FileReader(newFileName));
				oldBR = new BufferedReader(new FileReader(oldFileName));
				// Reading line by line and appending "\n" makes both sources end in a newline and
				// turns CRLF into LF before parsing.
				String line = newBR.readLine();			
				String newSource = "";
				while(line != null) {
					newSource += line + "\n";
					line = newBR.readLine();
				}
				newParser.setSource(newSource.toCharArray());
				line = oldBR.readLine();			
				String oldSource = "";
				while(line != null) {
					oldSource = oldSource + line + "\n";
					line = oldBR.readLine();
				}
				oldParser.setSource(oldSource.toCharArray());
				CompilationUnit newclass = (CompilationUnit) newParser.createAST(null);
				CompilationUnit oldclass = (CompilationUnit) oldParser.createAST(null);
				
				FieldDetector newDetector = new FieldDetector();
				newDetector.process(newclass);
				FieldDetector oldDetector = new FieldDetector();
				oldDetector.process(oldclass);
				
				// check field addition
				List<String> newList = newDetector.getFieldNameList();
				List<String> oldList = oldDetector.getFieldNameList();
				
				// Fields are matched by name only, so a field whose type or modifiers change is
				// neither added nor removed. Example: old fields {a, b} and new {b, c} in class
				// p.C give added "p.C.c" and removed "p.C.a".
				for (int j = 0; j < newList.size(); j++) {
					String newVar = newList.get(j);
					boolean found = false;
					for (int k = 0; k < oldList.size(); k++) {
						if (newVar.equals(oldList.get(k)))
							found = true;
					}
					if (found == false) {
						addedFieldList.add(changedClassName + "." + newVar);
						System.out.println("added field: " + changedClassName + "." + newVar);
					}
				}
				
				// check field removal
				for (int j = 0; j < oldList.size(); j++) {
					String oldVar = oldList.get(j);
					boolean found = false;
					for (int k = 0; k < newList.size(); k++) {
						if (oldVar.equals(newList.get(k)))
							found = true;
					}
					if (found == false) {
						removedFieldList.add(changedClassName + "." + oldVar);
						System.out.println("removed field: " + changedClassName + "." + oldVar);
					}
				}				
				
			} catch (IOException e) {
				// An unreadable old or new file skips only this class; results for earlier classes
				// stay in the lists.
				e.printStackTrace();
			} finally {
				// both readers are closed here, also for a new class that has no old file
				try {
					if (newBR != null) newBR.close();
					if (oldBR != null) oldBR.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println(savedFileName);
						
		}
		}
	}
	
	/** 
	 * UI work is only allowed in the UI thread; depending on the current thread, run it directly
	 * or through a Runnable with syncExec/asyncExec
	 */
	public void openTestCaseSelectionDialog(){
		if (Display.getCurrent() != null){
			displayDialog();
		}
		else {
			// syncExec blocks the calling thread until the dialog closes, so the options are set
			// when this method returns.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					displayDialog();
				}
			});
		}	
	}
	
	public void displayDialog(){
		Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		TestCaseSelctionDialog dialog = new TestCaseSelctionDialog(parentShell, useRandoop, useExtraTestFolder, useDefaultTestFolder, extraTestPath);
		BertStartup.log.writeLog("Test case selection dialog start");
		// Only the extra-folder choice is read back. invokeExternalApps reloads every option from
		// the persistent properties, so a choice made here lasts only until then unless it is also
		// stored there.
		if (dialog.open() == InputDialog.OK) {
			useExtraTestFolder = dialog.isUsingExtraClass();
			extraTestPath = dialog.getExtraClassPath();
			BertStartup.log.writeLog("OK selected\n useRandoop : "
					+ useRandoop + "\nuseExtraTestFolder : "
					+ useExtraTestFolder + " : " + extraTestPath
					+ "\nuseDefaultPath : "+useDefaultTestFolder +"\n");
		}
	}

	public void updateBertView(){
		if (Display.getCurrent() != null){
			displayView();
		}
		else {
			// asyncExec lets the build thread finish without waiting on the UI.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					displayView();
				}
			});
		}
	}
	
	public void displayView(){
		try {
			// findView returns null when the view is not open yet, and showView then creates it;
			// otherwise the view is refreshed, its columns packed to fit the new rows, and brought
			// to front.
			BertView bv = (BertView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.evdatec.bertplugin.views.BertView"); 
			if(bv != null){
				bv.getViewer().refresh();
				Tree tree = bv.getViewer().getTree();
				int n=tree.getColumnCount(); 
				for(int i = 0; i < n; i ++){ 
					tree.getColumn(i).pack(); 
				}
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.evdatec.bertplugin.views.BertView");
				BertStartup.log.writeLog("update exist bert view");
			}
			else {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.evdatec.bertplugin.views.BertView");
				BertStartup.log.writeLog("display new bert view");
			}
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <b>Description:</b><br> 
	 * Find all test classes in input directory
	 * @param path: input directory 
	 * @return testcaseList contains all test classes in input directory
	 */
	private List<String> findAllTestFile(String path){
		List<String> retVal = new ArrayList<String>();
		File topDir = new File(path);
		// A test is any path whose name ends in ".class" and contains "Test", case-sensitive,
		// which includes nested classes such as "FooTest$1.class". A matching name is returned
		// without looking further, and a missing path gives an empty list.
		if(topDir.getName().endsWith(".class") && topDir.getName().contains("Test")){
			retVal.add(topDir.getAbsolutePath());
			return retVal;
		}
		if(topDir.isDirectory()){
			String[] children = topDir.list();
			for(String element : children){
				List<String> childrenVal = findAllTestFile(new File(topDir, element).getAbsolutePath());
				retVal.addAll(childrenVal);
			}
			return retVal;
		}
		return retVal;
	}
	
	/**
	 * <b>Description:</b><br> 
	 * Copy files or directory from souce path to destination path
	 * @param sourcePath source path
	 * @param destPath destination path
	 */
	private void CopyOrignalDir(String sourcePath, String destPath){
		File sourceDir = new File(sourcePath);
		File destDir = new File(destPath);
		
		// origin is file
		if(sourceDir.isFile()){
			CopyFile cf = new CopyFile();
			try {
				cf.copyFile(sourceDir, destDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// origin is directory
		if(sourceDir.isDirectory()){
			if(!destDir.exists())
				destDir.mkdirs();
			String[] children = sourceDir.list();
			for(String sourceChildPath : children){
				String destChildPath = destPath + "/" + sourceChildPath;
				CopyOrignalDir(new File(sourceDir, sourceChildPath).getAbsolutePath(), destChildPath);
			}
			return;
		}
	}
	
	/**
	 * <b>Description:</b><br> 
	 * Comment out all assert statements in the .java files below path and compile them
	 * @param path Source path
	 * @param pluginPath class path of plugin
	 * @param javasep Class path separator based on different OS
	 * @param newPath new version path 
	 */
	private void removeAssertandbuildTestfiles(String path, String pluginPath,
			String javasep, String newPath){
		File javapath = new File(path);
		
		if (javapath.exists() && javapath.isDirectory()){
			for (File element : javapath.listFiles()) {
				// Subdirectories are handled first. Each .java file is compiled on its own with
				// the plugin libraries and the new program version on the classpath; without -d
				// the class file lands beside its source.
				if (element.isDirectory()) removeAssertandbuildTestfiles(element.getAbsolutePath(), pluginPath, javasep, newPath);
				if (element.getName().endsWith(".java")){
					
					try{
						BufferedReader br = new BufferedReader(new FileReader(element.getAbsolutePath()));
						
						String line = br.readLine();
						String original = "";
						while (line != null) {
					        original = original + line+"\n";
					        line = br.readLine();
					    }
						
					    // Comment out assert statements
						original = original.replace("assert", "//assert");
					    br.close();
						
						FileWriter fw = new FileWriter(element.getAbsolutePath(), false);
						fw.write(original);
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}		
			        // Compile .java to .class
					String cmdc = "javac -cp " + pluginPath;
					cmdc += (javasep + newPath + " " + element.getAbsolutePath());
					System.out.println(cmdc);
					try {
						Process pc = Runtime.getRuntime().exec(cmdc);
						InputStream stderr, stdin;
						stderr = pc.getErrorStream();
						stdin = pc.getInputStream();
						StreamGobbler s1 = new StreamGobbler("stdin", stdin);
						StreamGobbler s2 = new StreamGobbler("stderr", stderr);
						s1.start();
						s2.start();
						try {
							if (pc.waitFor() != 0 && pc.exitValue() == 1)
							   System.err.println("Command error!");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					BertStartup.log.writeLog("execute: " + cmdc);
				}
			}
		}	
	}
	
	/**
	 * Every option is reread from the project's persistent properties on each run. A missing
	 * "usedefault" means the existing test cases are used, as on the property page; any other
	 * missing or unreadable value falls back to false, or "" for the path. A missing path also
	 * turns the extra folder off.
	 */
	private void updateProperty(){
		try{
		    String randoop = getProject().getPersistentProperty(
		            new QualifiedName("", "randoop"));
		    if (randoop == null){
		    	useRandoop = false;
		    }else {
		    	useRandoop = Boolean.parseBoolean(randoop);
		    }
		}catch(CoreException e){
			useRandoop = false;
		}
		
		try{
		    String testful = getProject().getPersistentProperty(
		            new QualifiedName("", "testful"));
		    if (testful == null){
		    	useTestful = false;
		    }else {
		    	useTestful = Boolean.parseBoolean(testful);
		    }
		}catch(CoreException e){
			useTestful = false;
		}
		
		try{
			String defaultVal = getProject().getPersistentProperty(
					new QualifiedName("", "usedefault"));
			if(defaultVal == null){
				useDefaultTestFolder = true;
			} else {
				useDefaultTestFolder = Boolean.parseBoolean(defaultVal);
			}
		} catch (CoreException e){
			useDefaultTestFolder = false;
		}
		
		try{
			String extraval = getProject().getPersistentProperty(
					new QualifiedName("", "useextra"));
			if (extraval == null){
				useExtraTestFolder = false;
			} else {
				useExtraTestFolder = Boolean.parseBoolean(extraval);
			}
		} catch (CoreException e) {
			useExtraTestFolder = false;
		}
		
		try{
			String extraPath = getProject().getPersistentProperty(
					new QualifiedName("", "extrapath"));
			if (extraPath == null){
				extraTestPath = "";
				useExtraTestFolder = false;
			} else {
				extraTestPath = extraPath;
			}
		} catch (CoreException e) {
			useExtraTestFolder = false;
			extraTestPath = "";
		}
		
		try{
		    String numTC = getProject().getPersistentProperty(
		            new QualifiedName("", "randoopntc"));
		    if(numTC == null){
		    	maxNumTC = "40";
		    } else {
		    	try{
					// The count is parsed and printed again so only a plain integer reaches the
					// command line. "007" becomes "7", while "abc" or " 12" fall back to "40".
					int parseNum = Integer.parseInt(numTC);
					maxNumTC = Integer.toString(parseNum);
		    	}catch(NumberFormatException e){
		    		maxNumTC = "40";
		    	}
		    }
		}catch(CoreException e){
			maxNumTC = "40";
		}
	}
	
	/**
	 * <b>Description:</b><br> 
	 * 1. Random test case generation by Randoop and/or Testful
	 * 2. Comment out assert statements in generated test case files and compile them
	 * 3. Instrument test cases and changed classes
	 * 4. Run instrumented test cases on each program version, save results in XML file.
	 * 5. After all testing and collecting, do XML version differencing
	 * @param listOfChangedFiles changed files after modification
	 * @param projectPath Project path
	 * */
	private void invokeExternalApps(List<String> listOfChangedFiles,
			IPath projectPath) {
		// load property
		updateProperty();
		
		// get relative bert folder
		URL url = Platform.getBundle("org.evdatec.bertplugin").getEntry("/");
		URL localURL = null;
		try {
			localURL = Platform.asLocalURL(url);
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		String pluginDirString = localURL.getPath();
		String javasep = ":";
		// Classpath entries are separated by ";" on Windows and ":" elsewhere, as java and javac
		// expect.
		if (System.getProperty("os.name").startsWith("Win")) {
			javasep = ";";
		}

		// Get plugin path for test case generation package
		String pluginPath = pluginDirString;
		// A file URL path on Windows looks like "/C:/...", so the leading slash is dropped to make
		// the first classpath entry a valid drive path.
		if (System.getProperty("os.name").startsWith("Win")&& pluginPath.startsWith("/")){
			pluginPath = pluginPath.substring(1);
		}
		String pluginbinPath = pluginDirString + "bin/";
		// Each library goes on the classpath only if it is present in the plugin directory. The
		// Testful jars are left off because they are started with -jar.
		if (new File(pluginbinPath).exists()) {
			pluginPath += (javasep + pluginbinPath);
		}
		String junitPath = pluginDirString + "junit.jar";
		if (new File(junitPath).exists()) {
			pluginPath += (javasep + junitPath);
		}
		String randoopPath = pluginDirString + "randoop.jar";
		if (new File(randoopPath).exists()) {
			pluginPath += (javasep + randoopPath);
		}
		String javassitPath = pluginDirString + "javassist.jar";
		if (new File(javassitPath).exists()){
			pluginPath += (javasep+javassitPath);
		}
		
		String testfulinstrumenterPath = pluginDirString+"instrumenter.jar";
		String testfulPath = pluginDirString+"testful.jar";

		/**
		 * Path of default test cases
		 */
		String testcasePath = projectPath.toString() + "/bin/test/";
		/**
		 * Path of testful-generated test cases, to be instrumented
		 */
		String testfulTCPath = projectPath.toString() +"/genTests/";
		
		/**
		 * Path of old executables and test cases
		 */
		String oldPath = projectPath.toString() + "/version/old/";
		
		/**
		 * Path of new executables and test classes
		 */
		String newPath = projectPath.toString() + "/version/new/";
		
		/**
		 * Path of xml files for all test cases on all program versions
		 */
		String xmlPath = projectPath.toString() + "/version/XMLOut/";
		
		
		/**
		 * Path of instrumented versions of old and new program versions
		 */
		String oldOutputPath = projectPath.toString() + "/version/oldInst/";
		String newOutputPath = projectPath.toString() + "/version/newInst/";
		
		/**
		 * Path of XML files for old and new program versions
		 */
		String xmlOldPath = projectPath.toString() + "/version/XMLOut/old";
		String xmlNewPath = projectPath.toString() + "/version/XMLOut/new";
		
	    /**
	     * Path of all instrumented and updated test cases
	     */
	    String testcaseInst = projectPath.toString() + "/version/TestCaseInst/";
	    
	    /**
	     * Path of randoop-generated test cases
	     */
	    String randoopOutputPath = projectPath.toString() + "/version/randoop/";
	    
	    // delete all previous output folders
		File xmlFile = new File(xmlPath);
		File testOutFile = new File(testcaseInst);
		File randoopOutputFile = new File(randoopOutputPath);
		File testfulOutputFile = new File(testfulTCPath);
		try{
			// Stale generated tests and XML results from the previous run are removed so they
			// cannot be picked up again, while the folders themselves remain.
			deleteAllFiles(xmlFile);
			deleteAllFiles(testOutFile);
			deleteAllFiles(randoopOutputFile);
			deleteAllFiles(testfulOutputFile);
		} catch (IOException e2){
			e2.printStackTrace();
		}
	    testOutFile = new File(testcaseInst);
		if (!testOutFile.exists()) {
			testOutFile.mkdirs();
		}
		// the test instrumenter writes its log there, on the first run too
		if (!xmlFile.exists()) {
			xmlFile.mkdirs();
		}
		
		
		String cmd;
		List<String> testClassList = new ArrayList<String>();
		// generate Randoop test cases for the changed classes,
		// then instrument them
		if(useRandoop){
			// Invoke Random Test Generation
			cmd = "java -cp " + pluginPath;
			cmd = cmd + javasep + newPath
					+ " randoop.main.Main gentests ";

			// Test Selection: If the change includes . java , then append it
			// to cmd ( command ) , otherwise , continue to the next item
			for (int i = 0; i < listOfChangedFiles.size(); i++) {
				String changedFileName = listOfChangedFiles.get(i);
				if (changedFileName.endsWith(".java")
						&& !changedFileName.contains("/version/")) {
					String instrumentClass = getChangedClass(changedFileName);
					// One --testclass argument is added per changed source file outside the
					// version directory. With none, Randoop gets no class to test.
					cmd = cmd + "--testclass=" + instrumentClass + " ";
				}
			}
			
			// generate random seed
			Date now = new Date();
			long nowLong = now.getTime();
			// The modulo keeps the value at most 2147483644, below Integer.MAX_VALUE, so the cast
			// to int cannot wrap to a negative seed. Example: 2147483650 ms gives 5.
			int randomseed = (int)(nowLong % 2147483645);
			
			// generate input limit and output directory
			if (!BertPlugin.ignore) {

				System.out.println("Invoking regular BERT");

				cmd = cmd + "--inputlimit=" + maxNumTC + " "
						+ "--randomseed=" + randomseed + " "
						+ "--junit-output-dir=" + randoopOutputPath;

			} else {
				System.out.println("Invoking quick BERT");
				// set back ignore flag
				BertPlugin.ignore = false;
				cmd = cmd
						+ "--inputlimit="
						+ 1
						+ " "
						+ "--randomseed=" + randomseed + " "
						+ "--junit-output-dir=" + randoopOutputPath;
			}
			// generate random testcase
			System.out.println(cmd);
			try {
				// Runtime.exec(String) splits the command on whitespace, so project and plugin
				// paths must not contain spaces. Both output streams are drained on their own
				// threads so the child cannot block on a full pipe. waitFor keeps the steps
				// strictly in sequence. Exit code 1 is only reported, and later steps still run.
				Process p = Runtime.getRuntime().exec(cmd);
				InputStream stderr, stdin;
				stderr = p.getErrorStream();
				stdin = p.getInputStream();
				StreamGobbler s1 = new StreamGobbler("stdin", stdin);
				StreamGobbler s2 = new StreamGobbler("stderr", stderr);
				s1.start();
				s2.start();
				try {
					if (p.waitFor() != 0 && p.exitValue() == 1)
						System.err.println("Command error!");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			BertStartup.log.writeLog("execute: " + cmd);
			// Tests must be compiled before their names are collected, since findAllTestFile looks
			// only for .class files.
			removeAssertandbuildTestfiles(randoopOutputPath, pluginPath, javasep, newPath);
			
			// Copy Randoop testcase file to TestCaseInst
			CopyOrignalDir(randoopOutputPath, testcaseInst);			
			
			// Get Random Test Name and JUnit_Instruement
			List<String> testcaseList = findAllTestFile(randoopOutputPath);
			int tsize = testcaseList.size();
			for (int i = 0; i < tsize; i++) {
				String testAbsPath = testcaseList.get(i);
				// The absolute path begins with the root string, so removing its length leaves the
				// class file relative to the root. Example: root ".../version/randoop/" and
				// ".../version/randoop/pkg/FooTest.class" give "pkg.FooTest". Backslashes are
				// converted too, for Windows paths.
				String testClassName = testAbsPath.substring(randoopOutputPath.length());
				testClassName = testClassName.substring(0,testClassName.indexOf(".class"));
				testClassName = testClassName.replace("/", ".");
				testClassName = testClassName.replace("\\", ".");
				testClassList.add(testClassName);
				cmd = "java -cp " + pluginPath;
				// The test's own root and the new program version are on the classpath, with
				// TestCaseInst and version/XMLOut/ passed as the output arguments.
				cmd = cmd + javasep + newPath + javasep + randoopOutputPath
						+ " velnedex.instrumenter.JUnitInstrumentForTestCase "
						+ testClassName + " " + testcaseInst + " "
						+ projectPath.toString() + "/version/XMLOut/";
				System.out.println(cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					InputStream stderr, stdin;
					stderr = p.getErrorStream();
					stdin = p.getInputStream();
					StreamGobbler s1 = new StreamGobbler("stdin", stdin);
					StreamGobbler s2 = new StreamGobbler("stderr", stderr);
					s1.start();
					s2.start();
					try {
						if (p.waitFor() != 0 && p.exitValue() == 1)
							System.err.println("Command error!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BertStartup.log.writeLog("execute: "+cmd);
			}
		}
		if(useTestful){
			// Invoke Testful instrumentation to be done for each changedFile
			// that is part of application not test case
			for (int i = 0; i < listOfChangedFiles.size(); i++) {
				String changedFileName = listOfChangedFiles.get(i);
				if (changedFileName.endsWith(".java")
						&& !changedFileName.contains("/version/")) {
					String instrumentClass = getChangedClass(changedFileName);		
					cmd ="java -jar "+ testfulinstrumenterPath;
					cmd = cmd + " -dir "+ projectPath.toString()+" "+instrumentClass;
					System.out.println(cmd);	
					try {
						Process p = Runtime.getRuntime().exec(cmd);
						InputStream stderr, stdin;
						stderr = p.getErrorStream();
						stdin = p.getInputStream();
						StreamGobbler s1 = new StreamGobbler("stdin", stdin);
						StreamGobbler s2 = new StreamGobbler("stderr", stderr);
						s1.start();
						s2.start();
						try {
							if (p.waitFor() != 0 && p.exitValue() == 1)
								System.err.println("Command error!");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					BertStartup.log.writeLog("execute: " + cmd);
					// generate random testcase
					String cmd1 = "java -jar "+ testfulPath;
					cmd1 += " -dir "+ projectPath.toString() + " -cut " + instrumentClass;
					System.out.println(cmd1);
					try {
						Process p1 = Runtime.getRuntime().exec(cmd1);
						InputStream stderr, stdin;
						stderr = p1.getErrorStream();
						stdin = p1.getInputStream();
						StreamGobbler s1 = new StreamGobbler("stdin", stdin);
						StreamGobbler s2 = new StreamGobbler("stderr", stderr);
						s1.start();
						s2.start();
						try {
							if (p1.waitFor() != 0 && p1.exitValue() == 1)
								System.err.println("Command error!");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					BertStartup.log.writeLog("execute: " + cmd1);
				}
			}
			
			// get Random Test Name and JUnit_Instruement, only do this for files generated by Testful
			removeAssertandbuildTestfiles(testfulTCPath, pluginPath, javasep, newPath);
			
			List<String> testcaseList = findAllTestFile(testfulTCPath);
			int tsize = testcaseList.size();
			for (int i = 0; i < tsize; i++) {
				String testAbsPath = testcaseList.get(i);
				String testClassName = testAbsPath.substring(testfulTCPath.length());
				// Leading separators are stripped so a root written without a trailing separator
				// still yields a name like "pkg.FooTest".
				while(testClassName.startsWith("/")||testClassName.startsWith("\\"))
					testClassName = testClassName.substring(1);
				testClassName = testClassName.substring(0,testClassName.indexOf(".class"));
				testClassName = testClassName.replace("/", ".");
				testClassName = testClassName.replace("\\", ".");
				testClassList.add(testClassName);
				cmd = "java -cp " + pluginPath;
				cmd = cmd + javasep + newPath + javasep + testfulTCPath
						+ " velnedex.instrumenter.JUnitInstrumentForTestCase "
						+ testClassName + " " + testcaseInst + " "
						+ projectPath.toString() + "/version/XMLOut/";
				System.out.println(cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					InputStream stderr, stdin;
					stderr = p.getErrorStream();
					stdin = p.getInputStream();
					StreamGobbler s1 = new StreamGobbler("stdin", stdin);
					StreamGobbler s2 = new StreamGobbler("stderr", stderr);
					s1.start();
					s2.start();
					try {
						if (p.waitFor() != 0 && p.exitValue() == 1)
							System.err.println("Command error!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BertStartup.log.writeLog("execute: "+cmd);
			}
		}
		
		if(useDefaultTestFolder) {	
			// Copy original test cases to TestCaseInst Folder
			CopyOrignalDir(testcasePath, testcaseInst);

			// Get Random Test Name and JUnit_Instruement
			List<String> testcaseList = findAllTestFile(testcasePath);
			int tsize = testcaseList.size();
			for (int i = 0; i < tsize; i++) {
				String testAbsPath = testcaseList.get(i);
				String testClassName = testAbsPath.substring(testcasePath.length());
				testClassName = testClassName.substring(0,testClassName.indexOf(".class"));
				testClassName = testClassName.replace("/", ".");
				testClassName = testClassName.replace("\\", ".");
				testClassList.add(testClassName);
				cmd = "java -cp " + pluginPath;
				cmd = cmd + javasep + newPath + javasep + testcasePath
						+ " velnedex.instrumenter.JUnitInstrumentForTestCase "
						+ testClassName + " " + testcaseInst + " "
						+ projectPath.toString() + "/version/XMLOut/";
				System.out.println(cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					InputStream stderr, stdin;
					stderr = p.getErrorStream();
					stdin = p.getInputStream();
					StreamGobbler s1 = new StreamGobbler("stdin", stdin);
					StreamGobbler s2 = new StreamGobbler("stderr", stderr);
					s1.start();
					s2.start();
					try {
						if (p.waitFor() != 0 && p.exitValue() == 1)
							System.err.println("Command error!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BertStartup.log.writeLog("execute: "+cmd);
			}
		}
		
		if(useExtraTestFolder) {
			
			// Copy user-selected test cases to TestCaseInst Folder
			CopyOrignalDir(extraTestPath, testcaseInst);
			List<String> testcaseList = findAllTestFile(extraTestPath);
			int tsize = testcaseList.size();
			for(int i=0;i<tsize;i++) {
				String testAbsPath = testcaseList.get(i);
				String testClassName = testAbsPath.substring(extraTestPath.length());
				testClassName = testClassName.substring(0,testClassName.indexOf(".class"));
				testClassName = testClassName.replace("/", ".");
				testClassName = testClassName.replace("\\", ".");
				// extraTestPath may lack a trailing separator, which leaves a leading dot to
				// remove here. Example: "C:/t" and "C:\t\pkg\ATest.class" give ".pkg.ATest", then
				// "pkg.ATest".
				while(testClassName.startsWith(".")) {
					testClassName = testClassName.substring(1);
				}
				testClassList.add(testClassName);
				cmd = "java -cp " + pluginPath;
				cmd = cmd + javasep + newPath + javasep + extraTestPath
						+ " velnedex.instrumenter.JUnitInstrumentForTestCase "
						+ testClassName + " " + testcaseInst + " "
						+ projectPath.toString() + "/version/XMLOut/";
				System.out.println(cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					InputStream stderr, stdin;
					stderr = p.getErrorStream();
					stdin = p.getInputStream();
					StreamGobbler s1 = new StreamGobbler("stdin", stdin);
					StreamGobbler s2 = new StreamGobbler("stderr", stderr);
					s1.start();
					s2.start();
					try {
						if (p.waitFor() != 0 && p.exitValue() == 1)
							System.err.println("Command error!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BertStartup.log.writeLog("execute: " + cmd);
			}
		}
		
		// get changed file list
		int size = listOfChangedFiles.size();	    

		System.out.println("new Path:" + newPath);
		
		// clear previous instrumented output folders
		File oldOutFile = new File(oldOutputPath);
		File newOutFile = new File(newOutputPath);
		File xmlNewFile = new File(xmlNewPath);
		File xmlOldFile = new File(xmlOldPath);
		try{
			deleteAllFiles(oldOutFile);
			deleteAllFiles(newOutFile);
			deleteAllFiles(xmlNewFile);
			deleteAllFiles(xmlOldFile);
		} catch (IOException e2){
			e2.printStackTrace();
		}
		if (!oldOutFile.exists()) oldOutFile.mkdirs();
		if (!newOutFile.exists()) newOutFile.mkdirs();
		if (!xmlNewFile.exists()) xmlNewFile.mkdirs();
		if (!xmlOldFile.exists()) xmlOldFile.mkdirs();	
		
		// The full old and new programs are copied first, and the instrumenter then writes the
		// changed classes into these copies, so each output directory holds every class the tests
		// need.
		CopyOrignalDir(oldPath, oldOutputPath);
		
		CopyOrignalDir(newPath, newOutputPath);

		
		// Instrument each changed class in both the old and the new version
		for (int i = 0; i < size; i++) {
			String changedFileName = listOfChangedFiles.get(i);
			if (changedFileName.endsWith(".java")
					&& !changedFileName.contains("/version/")) {
				//get class to be instrumented and activated
				String instrumentClass = getChangedClass(changedFileName);
				String instrumentClass_name = instrumentClass.substring(instrumentClass.lastIndexOf('.')+1);
					
				//instrument old version
				cmd = "java -cp " + pluginPath;
				cmd = cmd + javasep + oldPath + " velnedex.instrumenter.JUnitInstrumenter "
				+ instrumentClass + " " + oldOutputPath
				+ " " + xmlOldPath + " 1 0";
				System.out.println(cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					InputStream stderr, stdin;
					stderr = p.getErrorStream();
					stdin = p.getInputStream();
					StreamGobbler s1 = new StreamGobbler("stdin", stdin);
					StreamGobbler s2 = new StreamGobbler("stderr", stderr);
					s1.start();
					s2.start();
					try {
						if (p.waitFor() != 0 && p.exitValue() == 1)
							System.err.println("Command error!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BertStartup.log.writeLog("execute: "+cmd);
				System.out.println("instrument old version");
				
				//instrument new version
				cmd = "java -cp " + pluginPath;
				cmd = cmd + javasep + newPath + " velnedex.instrumenter.JUnitInstrumenter "
				+ instrumentClass+ " " + newOutputPath
				+ " " + xmlNewPath + " 1 0";
				System.out.println(cmd);
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					InputStream stderr, stdin;
					stderr = p.getErrorStream();
					stdin = p.getInputStream();
					StreamGobbler s1 = new StreamGobbler("stdin", stdin);
					StreamGobbler s2 = new StreamGobbler("stderr", stderr);
					s1.start();
					s2.start();
					try {
						if (p.waitFor() != 0 && p.exitValue() == 1)
							System.err.println("Command error!");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BertStartup.log.writeLog("execute: "+cmd);
				System.out.println("instrument new version");
			}
		}	

		// Run instrumented testcases on old program
		int tsize = testClassList.size();
		// testClassList gathers tests from every enabled source, so a class found by two sources
		// is listed and run twice. The instrumented program comes before TestCaseInst on the
		// classpath. Both runs must finish before the XML differencing below.
		for (int i = 0; i < tsize; i++) {
			String testClassName = testClassList.get(i);
			cmd = "java -cp " + pluginPath;
			cmd = cmd + javasep + oldOutputPath + javasep
					+ testcaseInst + " org.junit.runner.JUnitCore "
					+ testClassName;
			System.out.println(cmd);
			try {
				Process p = Runtime.getRuntime().exec(cmd);
				InputStream stderr, stdin;
				stderr = p.getErrorStream();
				stdin = p.getInputStream();
				StreamGobbler s1 = new StreamGobbler("stdin", stdin);
				StreamGobbler s2 = new StreamGobbler("stderr", stderr);
				s1.start();
				s2.start();
				try {
					if (p.waitFor() != 0 && p.exitValue() == 1)
						System.err.println("Command error!");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			BertStartup.log.writeLog("execute: "+cmd);
		}

			// Run instrumented testcases on new program
		for (int i = 0; i < tsize; i++) {
			String testClassName = testClassList.get(i);
			cmd = "java -cp " + pluginPath;
			cmd = cmd + javasep + newOutputPath + javasep
					+ testcaseInst + " org.junit.runner.JUnitCore "
					+ testClassName;
			System.out.println(cmd);
			try {
				Process p = Runtime.getRuntime().exec(cmd);
				InputStream stderr, stdin;
				stderr = p.getErrorStream();
				stdin = p.getInputStream();
				StreamGobbler s1 = new StreamGobbler("stdin", stdin);
				StreamGobbler s2 = new StreamGobbler("stderr", stderr);
				s1.start();
				s2.start();
				try {
					if (p.waitFor() != 0 && p.exitValue() == 1)
						System.err.println("Command error!");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			BertStartup.log.writeLog("execute: "+cmd);
		}

			// do XML differencing
			File oldversionfile = new File(projectPath.toString() + "/version/XMLOut/old");
			// Old and new result files are paired by file name; a file present in only one
			// directory is not compared. The directory exists here because it was recreated above.
			for(File oldfile : oldversionfile.listFiles()){
				String oldfilename = oldfile.getName();
				String newfilepath = projectPath.toString() + "/version/XMLOut/new/"+ oldfilename;
				File newfile = new File(newfilepath);
				if(newfile.exists()){
					XMLdiff xDiff = new XMLdiff(oldfile.getAbsolutePath(), newfile.getAbsolutePath(), projectPath.toString()+"/version/XMLOut/", true);
					xDiff.findDiff();
					
				}
			}
		    
	}
	
	/**
	 * Get changed class name through changed file path
	 * @param refPath changed file path
	 * @return
	 */
	private String getChangedClass(String refPath) {
		// Expects a path holding "src" followed by one separator and ending in ".java". The first
		// "src" anywhere in the path is used. Example: "/Proj/src/org/x/Foo.java" gives
		// "org.x.Foo".
		String retStr = null;
		int index;
		// get the string that comes after "src" keyword
		index = refPath.indexOf("src");
    	// skip "src" and the separator that follows it
    	retStr = refPath.substring(index + 4);
    	// cut the last 5 characters i.e. ".java" from the full path
		retStr = retStr.substring(0, retStr.length() - 5);
		// replace "/" file separator with "."
		retStr = retStr.replace("/", ".");
		// for OS in which reverse file separator is used
		retStr = retStr.replace("\\", ".");
		return retStr;
	}
	
	private String getAbsFilePath(String refPath, IPath projectPath) {
		int revFind1, revFind2;
	    String withoutProjName = projectPath.toString();
		// same operation is done for both windows and unix ( with '/' separator set )
	    revFind1 = withoutProjName.lastIndexOf("/");
	    revFind2 = withoutProjName.lastIndexOf("\\");
	    if (revFind1 == -1)
	    	revFind1 = revFind2;
	   
	    // Drops the last segment of the project path and appends refPath, which is expected to
	    // begin with the project name. Example: "/ws/Proj" and "/Proj/src/A.java" give
	    // "/ws/Proj/src/A.java". '/' is used, and '\' only when no '/' exists.
	    withoutProjName = withoutProjName.substring(0, revFind1);
	    return withoutProjName.concat(refPath);
	}
	
	/**
	 * Removes only markers of exactly MARKER_ID type, not subtypes, on the project and all its
	 * descendants. Returning false makes build stop before any work.
	 */
	private boolean deleteMarkers(IProject project) {
		try {
			project.deleteMarkers(BertBuilder.MARKER_ID, false, IResource.DEPTH_INFINITE);
		} catch (CoreException e) {
			return false;
		}
		return true;
	}
}
