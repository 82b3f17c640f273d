/*
 * Shows a JFace dialog where the user picks test case sources: Randoop generation, an extra class
 * folder, and the bin/test folder. The constructor seeds four fields, createDialogArea builds
 * widgets from them, and each widget's listener writes its new state straight back into the
 * matching field. Callers read the result through the getters after open() returns; since fields
 * change as the user edits, the getters return edited values whichever button closed the dialog.
 */
package org.evdatec.bertplugin.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class TestCaseSelctionDialog extends Dialog {

	/**
	 * Kept as a field so the Browse listener can write a chosen folder into it.
	 */
	private Text extraClassPathField;
	private boolean useRandoop;
	private boolean extraClass;
	private boolean useTestFolder;
	private String extraClassPath;
	
	/**
	 * extraClassPath must not be null: it goes unchanged to Text.setText when the dialog area is
	 * built, and SWT rejects null there.
	 */
	public TestCaseSelctionDialog(Shell parentShell, boolean useRandoop, boolean extraClass, boolean useTestFolder, String extraClassPath) {
		super(parentShell);
		this.useRandoop = useRandoop;
		this.extraClass = extraClass;
		this.extraClassPath = extraClassPath;
		this.useTestFolder = useTestFolder;
	}
	
	/**
	 * Until open() builds the widgets, each getter returns the constructor's value.
	 */
	public boolean isUsingRandoop() {
		return useRandoop;
	}
	
	public boolean isUsingExtraClass() {
		return extraClass;
	}
	
	public String getExtraClassPath() {
		return extraClassPath;
	}
	
	public boolean isUsingTestFolder() {
		return useTestFolder;
	}
    
    @Override
    protected Control createDialogArea(Composite parent) {
    	// Replacing the superclass composite's layout with a one-column grid stacks every control
    	// vertically in creation order.
    	Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        container.setLayout(gridLayout); 
        
        Label randoopLabel = new Label(container, SWT.NONE);
        randoopLabel.setText("Select following test case generation methods");
        
        Button randoopButton = new Button(container, SWT.CHECK);
        randoopButton.setText("Use Randoop");
        // Seeding each check box from its field keeps the shown state equal to what the getters
        // report before any click.
        randoopButton.setSelection(this.useRandoop);
        randoopButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Mirrors the checked state into the field on every toggle, so nothing is read
					// back when the dialog closes.
					if (randoopButton.getSelection()) {
						useRandoop = true;
					}
					else
						useRandoop = false;
				}
        	
        });
        
        Button extraClassButton = new Button(container, SWT.CHECK);
        extraClassButton.setText("Use Extra Class");
        extraClassButton.setSelection(this.extraClass);
        extraClassButton.addSelectionListener(new SelectionAdapter() {

        	@Override
			public void widgetSelected(SelectionEvent e) {
				if (extraClassButton.getSelection()) {
					extraClass = true;
				}
				else
					extraClass = false;
			}
        	
        });
        
        extraClassPathField = new Text(container, SWT.BORDER);
        extraClassPathField.setText(extraClassPath);
        extraClassPathField.addModifyListener(new ModifyListener() {
        	
        	@Override
        	public void modifyText(ModifyEvent e) {
        		// Fires on each keystroke and on programmatic setText, so both typed text and a
        		// Browse result reach the field.
        		extraClassPath = extraClassPathField.getText();
        	}
        	
        });
        
        Button browseButton = new Button(container, SWT.PUSH);
        browseButton.setText("Browse");
        // Resolved once while the area is built; the directory chooser is parented to the
        // workbench window, not to this dialog.
        final Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        browseButton.addSelectionListener(new SelectionAdapter() {
        	
        	@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dirSelectionDialog = new DirectoryDialog(parentShell);
				dirSelectionDialog.setFilterPath(null);
				dirSelectionDialog.setText("Select Extra Test Case Folder");
				// open() blocks until the user chooses; null means cancelled, and the path is then
				// left unchanged.
				String absPath = dirSelectionDialog.open();
				if (absPath != null) {
					extraClassPathField.setText(absPath);
					extraClassPath = absPath;
				}
			}
        
        });
        
        Button testFolderButton = new Button(container, SWT.CHECK);
        testFolderButton.setText("Use Test Class in bin/test folder");
        testFolderButton.setSelection(this.useTestFolder);
        testFolderButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (testFolderButton.getSelection()) {
					useTestFolder = true;
				}
				else
					useTestFolder = false;
			}
        	
        });
        
        return container;
    }
    
    @Override
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText("Test Case Selection");
    }  
}
