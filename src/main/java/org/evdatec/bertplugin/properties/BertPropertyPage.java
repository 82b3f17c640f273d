package org.evdatec.bertplugin.properties;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.evdatec.bertplugin.views.BertStartup;
import org.evdatec.bertplugin.views.CopyFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page holding per-project options. Every option except the Bert checkbox is stored as a
 * persistent project property under the keys below. The Bert checkbox instead adds or removes the
 * project nature.
 */
public class BertPropertyPage extends PropertyPage {
	
	
	public final static String TESTFUL_PROPERTY = "testful";
	public final static String RANDOOP_PROPERTY = "randoop";
	public final static String RANDOOP_NUMTC = "randoopntc";
	public final static String DEFAULTTEST_PROPERTY = "usedefault";
	public final static String EXTRATEST_PROPERTY = "useextra";
	public final static String EXTRAPATH_PROPERTY = "extrapath";
	
	
	// The screen modification records
	private boolean useBert;
	private boolean useRandoop;
	private boolean useTestful;
	private boolean useDefault;
	private boolean useExtra;
	private boolean useRandoopNumTCval;

	// the GUI widgets
	private Button checkButton;
	private Button useRandoopButton;
	private Button useDefaultButton;
	private Button useTestfulButton;
	private Button useExtraButton;
	private Text extraPath;
	private Text randoopNumTC;
	
	/**
	 * Size (character units)  of text fields.
	 */
	private static final int TEXT_FIELD_WIDTH = 50;





	/**
	 * if the current project selected or not
	 * @return the selected result
	 */
	private boolean getProjectSelected() {
		// get the selected project.
		IAdaptable element = getElement();
		if (!(element instanceof IProject)) {
			return false;
		}

		// get the description of the project.
		IProject project = (IProject) getElement();
		IProjectDescription desc = null;
		try {
			desc = project.getDescription();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Reached when getDescription threw. The page then treats the project as not using Bert.
		if (desc == null) {
			BertStartup.log.writeLog("can not retrieve the description of project" + project.getName());
			return false;
		}

		// check if the project already contains the Bert nature
		String[] natures = desc.getNatureIds();
		// Compares each nature id exactly. Any match means the nature is present.
		for (int i = 0; i < natures.length; i++) {
			if ("org.evdatec.bertplugin.bertNature".equals(natures[i])) {
				return true;
			}
		}

		return false;
	}
	


	/**
	 * the First group of GUI items
	 * @param parent the father composite
	 */
	private void addFirstSection(Composite parent) {
		// the father composite
		Composite composite = createDefaultComposite(parent);
		
		// the first selection button
		checkButton = new Button(composite, SWT.CHECK);
		checkButton.setText("Use Bert Tool");
		// The checkbox shows whether the project already has the Bert nature, not a stored
		// property.
		useBert = getProjectSelected();
		checkButton.setSelection(useBert);
		
		// register the button event
		checkButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if (checkButton.getSelection()) {
					useBert = true;
				} else {
					useBert = false;
				}
			}
		});
	}

	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData();
		// The separator stretches across the full width of the page.
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

	
	/**
	 * the Initial Value for the components.	
	 * @param parent
	 */
	private void addSecondSection(Composite parent) {
		
		// the father composite
		Composite composite = createDefaultComposite(parent);
		
		
		// the check button
		useDefaultButton = new Button(composite, SWT.CHECK);
		
		// the initial values
		try {
			String defaultvalue = ((IProject)getElement()).getPersistentProperty(new QualifiedName("", DEFAULTTEST_PROPERTY));
			if (defaultvalue == null) {
				// A missing property means existing test cases are used by default. The generator
				// and extra-test options default to false.
				useDefault = true;
			} else {
				// parseBoolean gives true only for "true" in any letter case; any other stored
				// text reads as false.
				useDefault = Boolean.parseBoolean(defaultvalue);
			}
		} catch (CoreException e) {
			useDefault = true;
		}
		
		// initialize the items
		useDefaultButton.setSelection(useDefault);
		useDefaultButton.setText("Use existing test cases");
		
		// Register the listener events.
		useDefaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if (useDefaultButton.getSelection()) {
					useDefault = true;
				} else {
					useDefault = false;
				}
			}
		});
		
		// the check button
		useRandoopButton = new Button(composite, SWT.CHECK);
		
		// the initial values
		try {
			String randoop = ((IProject)getElement()).getPersistentProperty(new QualifiedName("", RANDOOP_PROPERTY));
			if (randoop == null) {
				useRandoop = false;
			} else {
				useRandoop = Boolean.parseBoolean(randoop);
			}
		} catch (CoreException e) {
			useRandoop = false;
		}

		
		// initialize the items
		useRandoopButton.setSelection(useRandoop);
		useRandoopButton.setText("Use Randoop Generator");
		
		// Register the listener events.
		useRandoopButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if (useRandoopButton.getSelection()) {
					useRandoop = true;
				} else {
					useRandoop = false;
				}
			}
		});
		
		
		// the check button
		useTestfulButton = new Button(composite, SWT.CHECK);
		
		// the initial values
		try {
			String testful = ((IProject)getElement()).getPersistentProperty(new QualifiedName("", TESTFUL_PROPERTY));
			if (testful == null) {
				useTestful = false;
			} else {
				useTestful = Boolean.parseBoolean(testful);
			}
		} catch (CoreException e) {
			useTestful = false;
		}

		
		// initialize the items
		useTestfulButton.setSelection(useTestful);
		useTestfulButton.setText("Use Testful Generator");
		
		// Register the listener events.
		useTestfulButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if (useTestfulButton.getSelection()) {
					useTestful = true;
				} else {
					useTestful = false;
				}
			}
		});
		
		useExtraButton = new Button(composite, SWT.CHECK);
		// the initial values
		try {
			String useextraval = ((IProject)getElement()).getPersistentProperty(new QualifiedName("", EXTRATEST_PROPERTY));
			if (useextraval == null) {
				useExtra = false;
			} else {
				useExtra = Boolean.parseBoolean(useextraval);
			}
		} catch (CoreException e) {
			useExtra = false;
		}
		
		// initialize the items
		useExtraButton.setSelection(useExtra);
		useExtraButton.setText("Use specific test case (debug)");
		
		// Register the listener events.
		useExtraButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {				
				if (useExtraButton.getSelection()) {
					useExtra = true;
				} else {
					useExtra = false;
				}
			}
		});
		
		
		extraPath = new Text(composite, SWT.SINGLE | SWT.BORDER);
		
		
		// the initial values
		GridData gd = new GridData();
        // Width is given in characters and converted to pixels for the current font, so the field
        // fits about 50 characters.
        gd.widthHint = convertWidthInCharsToPixels(TEXT_FIELD_WIDTH);
		extraPath.setLayoutData(gd);
		
		
        try {
        	String extrapathval = ((IProject)getElement()).getPersistentProperty(new QualifiedName("", EXTRAPATH_PROPERTY));
			if (extrapathval != null) {
				extraPath.setText(extrapathval);
			} else {
				extraPath.setText("");
			}
		} catch (CoreException e) {
			useExtra = false;
		}
		
		// the button for selection
		Button browseButton = new Button(composite, SWT.PUSH);
	    browseButton.setText("Browse");
	    

	    // The shell is taken once, when the page is built, and later parents the directory dialog.
	    final Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	    
	    // register the browse button listener events
	    browseButton.addSelectionListener(new SelectionAdapter() {

	    	
	        public void widgetSelected(SelectionEvent e) {
	        	
	          DirectoryDialog dirSelectionDialog = new DirectoryDialog(parentShell);
	          
	          // No starting folder is preset for the dialog.
	          dirSelectionDialog.setFilterPath(null);
	          dirSelectionDialog.setText("Select Extra Test Case Folder");
	          
	          // Display the directory dialog
	          String absPath = dirSelectionDialog.open();
	          // open returns null when the dialog is cancelled, so the path field keeps its text.
	          if (absPath != null) {
	            // User selected a folder
	            // Set the text box to the new selection
	            extraPath.setText(absPath);
	          }
	        }
	      });
	    
	    
	    
	    Label randoopNumLabel = new Label(composite, SWT.NONE);
	    randoopNumLabel.setText("Max num test cases");
	    
	    randoopNumTC = new Text(composite, SWT.SINGLE | SWT.BORDER);
		
		// the initial values
		GridData gd2 = new GridData();
        // Room for about 16 characters.
        gd2.widthHint = convertWidthInCharsToPixels(16);
		randoopNumTC.setLayoutData(gd2);
		
		
        try {
        	String randoopNumTCval = ((IProject)getElement()).getPersistentProperty(new QualifiedName("", RANDOOP_NUMTC));
			if (randoopNumTCval != null) {
				randoopNumTC.setText(randoopNumTCval);
			} else {
				// Without a stored value the field shows 40, the same value performDefaults
				// writes.
				randoopNumTC.setText("40");
			}
		} catch (CoreException e) {
			useRandoopNumTCval = false;
		}
	}
	
	/**
	 * the container of all the properties GUI.
	 * @param parent the parent composite
	 */
	protected Control createContents(Composite parent) {
		BertStartup.log.writeLog("Property page start create");
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		// Lets the page grow horizontally with the dialog.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);

		addFirstSection(composite);
		addSeparator(composite);
		addSecondSection(composite);

		return composite;
	}
	
	
	
	
	/**
	 * Creates composite control and sets the default layout data.
	 *
	 * @param parent  the parent of the new composite
	 * @return the newly-created composite
	 */
	private Composite createDefaultComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);

		//GridLayout
		GridLayout layout = new GridLayout();
		// Three columns, so the second section's widgets fill rows in creation order. Row one
		// holds the three generator checkboxes. Row two holds the extra-test checkbox, the path
		// field and Browse. Row three holds the count label and field.
		layout.numColumns = 3;
		composite.setLayout(layout);

		//GridData
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);
		
		return composite;
	}
	
	
	/*
	 * @see PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// get the selected project.
		IAdaptable element = getElement();
		// Defaults apply only when the page is shown for a project.
		if (!(element instanceof IProject)) {
			return;
		}

		// the default change of the screen
		useBert = false;
		// Only the page shows the defaults; OK (performOk) stores them and removes the nature, and
		// Cancel leaves the project as it was.
		checkButton.setSelection(false);
		useRandoop = false;
		useRandoopButton.setSelection(useRandoop);
		
		useTestful = false;
		useTestfulButton.setSelection(useTestful);
		
		useDefault = true;
		useDefaultButton.setSelection(useDefault);
		
		// the user defined
		useExtra = false;
		useExtraButton.setSelection(useExtra);
		
		useRandoopNumTCval = false;
		randoopNumTC.setText("40");
		
		extraPath.setText("");
		
		BertStartup.log.writeLog("Property page perform default!");
		
		return;
	}

	/*
	 * @see PreferencePage#performOk()
	 */
	public boolean performOk() {
		// get the selected project.
		IAdaptable element = getElement();
		// Only project elements carry these properties; for anything else nothing is saved.
		if (!(element instanceof IProject)) {
			return false;
		}

		// get the project.
		IProject project = (IProject) getElement();

		// The nature change is applied before any property is written. If a later write fails, the
		// nature change and the earlier writes stay in place, and false keeps the page open.
		if (useBert) {
			addBuilder(project);
		} else {
			removeBuilder(project);
		}
		
		try {
			project.setPersistentProperty(new QualifiedName("", RANDOOP_PROPERTY), Boolean.toString(useRandoop));
		} catch (CoreException e) {
			return false;
		}
		
		try {
			project.setPersistentProperty(new QualifiedName("", TESTFUL_PROPERTY), Boolean.toString(useTestful));
		} catch (CoreException e) {
			return false;
		}
		
		try {
			project.setPersistentProperty(new QualifiedName("", DEFAULTTEST_PROPERTY), Boolean.toString(useDefault));
		} catch (CoreException e) {
			return false;
		}
		
		try {
			project.setPersistentProperty(new QualifiedName("", EXTRATEST_PROPERTY), Boolean.toString(useExtra));
		} catch (CoreException e) {
			return false;
		}
		
		try {
			// The count is saved as typed text; it is not parsed or checked here.
			project.setPersistentProperty(new QualifiedName("", RANDOOP_NUMTC), randoopNumTC.getText());
		} catch (CoreException e) {
			return false;
		}
		
		
		try {
			project.setPersistentProperty(new QualifiedName("", EXTRAPATH_PROPERTY), extraPath.getText());
		} catch (CoreException e) {
			return false;
		}
		
		
		BertStartup.log.writeLog("Property page start up success!");
		
		return true;
	}

	/**
	 * remove nature
	 * @param project the selected project
	 */
	public void removeBuilder(IProject project) {
		// get the description of the project.
		IProjectDescription desc = null;
		try {
			desc = project.getDescription();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		if (desc == null) {
			BertStartup.log.writeLog("can not retrieve the description of project" + project.getName());
			return;
		}
		
		boolean existence = false;
		// check if the project contains the Bert nature
		String[] natures = desc.getNatureIds();
		for (int i = 0; i < natures.length; i++) {
			if ("org.evdatec.bertplugin.bertNature".equals(natures[i])) {
				existence = true;
				break;
			}
		}
		
		// Without the nature, nothing is changed or written.
		if (existence) {
			BertStartup.log.writeLog("Nature exists");
			
			// Entries after the removed id shift one slot left. For example, [a, bert, c] becomes
			// a two-slot array: a stays at index 0, and c moves from index 2 to index 2 + (-1) =
			// 1.
			String[] newNatures = new String[natures.length - 1];
			
			int delta = 0;
			for (int j = 0; j < natures.length; j++) {
				if (!"org.evdatec.bertplugin.bertNature".equals(natures[j])) {
					newNatures[j + delta] = natures[j];					
				} else {
					delta = -1;					
				}
			}

			desc.setNatureIds(newNatures);
			
			
			try {
				project.setDescription(desc, null);
				
				BertStartup.log.writeLog("Nature removed success");
				
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			return;
		}
	}
	
	
	
	/**
	 * add a nature
	 * @param project the current project
	 */
	public void addBuilder(IProject project) {
		// get the description of the project.
		IProjectDescription desc = null;
		try {
			desc = project.getDescription();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		if (desc == null) {
			BertStartup.log.writeLog("can not retrieve the description of project" + project.getName());
			return;
		}
		
		boolean existence = false;
		// check if the project already contains the Bert nature
		String[] natures = desc.getNatureIds();
		for (int i = 0; i < natures.length; i++) {
			if ("org.evdatec.bertplugin.bertNature".equals(natures[i])) {
				existence = true;
				break;
			}
		}		

		// If the nature is already present, the description is left as is.
		if (!existence) {
			BertStartup.log.writeLog("Nature does not exist need to add");
			
			// The nature id is appended after the existing ids, which keep their order.
			String[] newNatures = new String[natures.length + 1];
			// copy the old ones
			System.arraycopy(natures, 0, newNatures, 0, natures.length);
			// add the new ones
			newNatures[natures.length] = "org.evdatec.bertplugin.bertNature";
			desc.setNatureIds(newNatures);

			try {
				project.setDescription(desc, null);
				BertStartup.log.writeLog("Nature added success");
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
		}
		
		//use a safe method to transform the URI to the file path.
		URI projectUri = project.getLocationURI();
		IPath projectPath = new Path(projectUri.getPath());
		
		//create the version directory and save the current project into version
		try {
			// The snapshot runs on every call, even when the nature was already present, so each
			// OK with the box checked copies the project files again.
			saveAllFilesForVersion(projectPath.toFile(), getProjectName(projectPath.toString()));
			BertStartup.log.writeLog("All old version file saved!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return;
	}
	
	
	//get the last directory name of the path
	private String getProjectName(String path) {
		List<String> breakDownPath = new ArrayList<String>();
		String seperator = "\\";
		if(path.contains("/"))
			seperator = "/";
		// StringTokenizer skips empty tokens, so "/ws/proj" and "/ws/proj/" both yield "proj". A
		// path with any "/" is split only on "/".
		StringTokenizer st = new StringTokenizer(path,seperator);
		while(st.hasMoreTokens()){
			breakDownPath.add(st.nextToken());
		}
		int size = breakDownPath.size();
		return breakDownPath.get(size-1);
	}
	
	
	//get the standard path format "/" - "\" to "/"
	private String getNewPath(String path){
		String seperator = "\\";
		// A path that already contains "/" is returned unchanged, even if it also holds
		// backslashes.
		if(path.contains("/"))
			return path;
		List<String> breakDownPath = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(path,seperator);
		while(st.hasMoreTokens()){
			breakDownPath.add(st.nextToken());
		}
		int size = breakDownPath.size();
		// Joins the pieces with "/", for example "C:\ws\proj\A.java" gives "C:/ws/proj/A.java".
		// The trailing "/" is cut off below. Leading separators are dropped because empty tokens
		// are skipped.
		StringBuffer buf = new StringBuffer(150);
		for(int i=0;i<size;i++){
			buf.append(breakDownPath.get(i));
			buf.append("/");
		}
		String bufString = buf.toString();
		String newPath = bufString.substring(0, bufString.length()-1);
		return newPath;
	}
	
	
	
    // recursively copy the project's directories and .java/.class files into the version area,
    // skipping the project's own "version" folder and anything under .metadata
    private void saveAllFilesForVersion(File dir, String projectName) throws IOException {
    	
    		String path = dir.getAbsolutePath();
    		// A folder named "version" directly under the project directory is skipped, so copies
    		// already made there are not copied into themselves on the next snapshot.
    		if(dir.getName().equals("version") && dir.getParent().endsWith(projectName)){
    			return;
    		}else if(dir.isDirectory()){
    			String newPath = getNewPath(path);
    			CopyFile copyFile = new CopyFile();
    			String newVerPath = copyFile.defineDestPath(newPath, projectName, true);
    			System.out.println("need create dir: " + newVerPath);
    			File newdir = new File(newVerPath);
    			// mkdir creates only one level. That works because each directory is created
    			// before its children are visited, so every parent already exists.
    			if(!newdir.exists())
    				newdir.mkdir();
    			
                 String[] children = dir.list();
                 // a folder that can't be listed (no read permission) is left out
                 for (String child : children != null ? children : new String[0]) {
                     saveAllFilesForVersion(new File(dir, child), projectName);
                 }
                 return;
    		}else{
    			if(path.contains(".metadata"))
            		return;
            	// Only files ending exactly in ".java" or ".class" are copied; the match is
            	// case-sensitive. Other files are passed over, though their directories are still
            	// mirrored.
            	if(path.endsWith(".java") || path.endsWith(".class")){
        			String newPath = getNewPath(path);
        			CopyFile copyFile = new CopyFile();
        			copyFile.copyOrginal(newPath, projectName);
        		}
        		return;
    		}
    }

}
