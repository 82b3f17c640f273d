/*
 * Builds one check box per project and, at OK, turns the checked boxes into a new project list.
 * createDialogArea adds the buttons in the order of totalProjList, and okPressed relies on that
 * order to map button i back to project i. The list passed in only sets the starting checks.
 */
package org.evdatec.bertplugin.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists every project with a check box, checked for the projects already watched by Bert. After
 * OK, getSelectedList gives the projects that were checked.
 */
public class SelectProjectDialog extends Dialog {

	private List<IProject> totalProjList;
	/**
	 * Until OK this is the caller's list, so after Cancel getSelectedList returns it unchanged.
	 */
	private List<IProject> selectedProjList;
	private List<Button> projButtons = new ArrayList<Button>();

	public SelectProjectDialog(Shell parentShell, List<IProject> totalProjList, List<IProject> selectedProjList) {
		super(parentShell);
		this.totalProjList = totalProjList;
		this.selectedProjList = selectedProjList;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		Label label = new Label(container, SWT.NONE);
		label.setText("Select the projects Bert works on");
		for (IProject project : totalProjList) {
			Button button = new Button(container, SWT.CHECK);
			button.setText(project.getName());
			// A box starts checked when the project is in the watched list, compared with equals.
			button.setSelection(selectedProjList.contains(project));
			projButtons.add(button);
		}
		return container;
	}

	@Override
	protected void okPressed() {
		// The check boxes are read before the dialog disposes them.
		selectedProjList = new ArrayList<IProject>();
		// Button i belongs to totalProjList.get(i), since both were filled in the same order.
		for (int i = 0; i < projButtons.size(); i++) {
			if (projButtons.get(i).getSelection()) {
				selectedProjList.add(totalProjList.get(i));
			}
		}
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select Projects");
	}

	public List<IProject> getSelectedList() {
		return selectedProjList;
	}
}
