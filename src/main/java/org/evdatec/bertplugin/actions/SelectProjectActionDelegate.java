package org.evdatec.bertplugin.actions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.evdatec.bertplugin.views.BertStartup;
import org.evdatec.bertplugin.views.CopyFile;
import org.evdatec.bertplugin.views.SelectProjectDialog;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Class that selects the projects which BERT Plugin will works on.
 */

public class SelectProjectActionDelegate implements IWorkbenchWindowActionDelegate {

	private List<IProject> totalProjList;
	private List<IProject> selectedProjList;

	/**
	 * retrieve all projects connected to BERT Plugin's nature
	 * 
	 * @param projList list of projects connected a given nature
	 */
	private void getSelectedProjs(List<IProject> projList) {
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

		for (int j = 0; j < projects.length; j++) {
			IProject project = projects[j];
			IProjectDescription desc = null;
			boolean existence = false;

			try {
				desc = project.getDescription();
			} catch (CoreException e) {
				e.printStackTrace();
			}

			if (desc == null) {
				BertStartup.log.writeLog("can not retrieve the description of project" + project.getName());
				continue;
			}

			String[] natures = desc.getNatureIds();

			for (int i = 0; i < natures.length; i++) {
				// A project counts as selected when this nature id appears anywhere in its nature
				// list.
				if ("org.evdatec.bertplugin.bertNature".equals(natures[i])) {
					existence = true;
				}
			}

			if (existence) {
				projList.add(projects[j]);
			}
		}
	}

	public void dispose() {
	}

	/**
	 * Removes BERT Plugin's nature from a project
	 * 
	 * @param project the project to remove nature
	 */
	public void removeBuilder(IProject project) {

		IProjectDescription desc = null;
		boolean existence = false;

		try {
			desc = project.getDescription();
		} catch (CoreException e) {
			e.printStackTrace();
		}

		if (desc == null) {
			BertStartup.log.writeLog("can not retrieve the description of project" + project.getName());
			return;
		}

		String[] natures = desc.getNatureIds();

		for (int i = 0; i < natures.length; i++) {
			if ("org.evdatec.bertplugin.bertNature".equals(natures[i])) {
				existence = true;
			}
		}

		if (existence) {
			BertStartup.log.writeLog("Nature exists");
			// Reached only when the nature id was found, so the new array has one slot less than
			// the old.
			String[] newNatures = new String[natures.length - 1];

			int delta = 0;
			for (int i = 0; i < natures.length; i++) {
				if (!"org.evdatec.bertplugin.bertNature".equals(natures[i])) {
					// After the nature entry is passed, delta becomes -1 so each later entry moves
					// down one slot; for example [a, bertNature, c] becomes [a, c], filling the
					// array that is one shorter.
					newNatures[i + delta] = natures[i];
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
		}
	}

	/**
	 * Adds BERT Plugin's nature to a project
	 * 
	 * @param project the project to add nature
	 */
	public void addBuilder(IProject project) {
		IProjectDescription desc = null;
		boolean existence = false;

		try {
			desc = project.getDescription();
		} catch (CoreException e) {
			e.printStackTrace();
		}

		if (desc == null) {
			BertStartup.log.writeLog("can not retrieve the description of project" + project.getName());
			return;
		}

		String[] natures = desc.getNatureIds();

		for (int i = 0; i < natures.length; i++) {
			if ("org.evdatec.bertplugin.bertNature".equals(natures[i])) {
				existence = true;
			}
		}

		if (!existence) {
			BertStartup.log.writeLog("Nature does not exist need to add");
			String[] newNatures = new String[natures.length + 1];
			System.arraycopy(natures, 0, newNatures, 0, natures.length);
			newNatures[natures.length] = "org.evdatec.bertplugin.bertNature";
			desc.setNatureIds(newNatures);

			try {
				project.setDescription(desc, null);
				BertStartup.log.writeLog("Nature added success");
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}

		// The snapshot is taken even when the nature was already present, so every selected
		// project has its files copied on each confirmed dialog.
		URI projectUri = project.getLocationURI();

		IPath projectPath = new Path(projectUri.getPath());

		// save all old version of files after nature added
		try {
			saveAllFilesForVersion(projectPath.toFile(), getProjectName(projectPath.toString()));
			BertStartup.log.writeLog("All old version file saved!");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Retrieves project name from its location
	 * 
	 * @param path the project's location 
	 * @return project name
	 */
	private String getProjectName(String path) {
		List<String> breakDownPath = new ArrayList<String>();
		String seperator = "\\";

		// Any forward slash makes "/" the separator; otherwise backslashes are used. The last
		// token is the name, for example "/ws/demo" gives "demo".
		if (path.contains("/")) {
			seperator = "/";
		}

		StringTokenizer st = new StringTokenizer(path, seperator);
		while (st.hasMoreTokens()) {
			breakDownPath.add(st.nextToken());
		}

		int size = breakDownPath.size();

		return breakDownPath.get(size - 1);

	}

	/**
	 * Converts a backslash-separated file path to one separated by forward slashes
	 * 
	 * @param path file path
	 * @return new file path
	 */
	private String getNewPath(String path) {
		String seperator = "\\";

		// A path that already contains a forward slash is returned unchanged; otherwise
		// "C:\ws\demo\A.java" becomes "C:/ws/demo/A.java".
		if (path.contains("/")) {
			return path;

		} else {
			List<String> breakDownPath = new ArrayList<String>();

			StringTokenizer st = new StringTokenizer(path, seperator);
			while (st.hasMoreTokens()) {
				breakDownPath.add(st.nextToken());
			}
			int size = breakDownPath.size();
			StringBuffer buf = new StringBuffer(150);
			for (int i = 0; i < size; i++) {
				buf.append(breakDownPath.get(i));
				buf.append("/");
			}
			String bufString = buf.toString();
			// Drops the trailing "/" added after the last token.
			String newPath = bufString.substring(0, bufString.length() - 1);
			return newPath;
		}
	}

	/**
	 * Saves all source and binary code to version directory for every file
	 * 
	 * @param dir directory of the original source code
	 * @param projectName project name
	 * @throws IOException
	 */
	private void saveAllFilesForVersion(File dir, String projectName) throws IOException {
		String path = dir.getAbsolutePath();

		// when the files are saved in version subdirectory, we do not copy files for
		// them
		if (dir.getName().equals("version") && dir.getParent().endsWith(projectName)) {
			return;
		}

		if (dir.isDirectory()) {
			// the folder is mirrored in the version tree first, so the files below it have a
			// place to go even outside src and bin
			File newdir = new File(new CopyFile().defineDestPath(getNewPath(path), projectName, true));
			if (!newdir.exists()) {
				newdir.mkdir();
			}

			String[] children = dir.list();

			// a folder that can't be listed (no read permission) is left out
			for (int i = 0; children != null && i < children.length; i++) {
				saveAllFilesForVersion(new File(dir, children[i]), projectName);
			}

		} else {

			if (path.contains(".metadata")) {
				return;
			}

			// Only .java and .class files are copied, and any path containing ".metadata" is left
			// out.
			if (path.endsWith(".java") || path.endsWith(".class")) {
				String newPath = getNewPath(path);
				CopyFile copyFile = new CopyFile();
				copyFile.copyOrginal(newPath, projectName);
			}
		}

	}

	/**
	 * check if the project is in the selected project list
	 * @param project
	 * @return true if the project is selected in the selected project list
	 *         false otherwise
	 */
	private boolean findSelectedList(IProject project) {
		boolean ret = false;
		
		// Matches by equals, so the dialog's list may hold different IProject instances for the
		// same project.
		for(int i=0;i<selectedProjList.size();i++) {
			if(selectedProjList.get(i).equals(project)) {
				ret = true;
			}
		}
		
		return ret;
		
	}
	
	
	
	/**
	 * Updates project nature for each project. Adds nature for selected
	 * projects and removes nature for deselected projects. 
	 */
	public void updateNature() {
		// Every workspace project gets an outcome: selected ones gain the nature and the rest lose
		// it. Removal does nothing when the nature is absent.
		for(int i=0;i<totalProjList.size();i++) {
			IProject project = totalProjList.get(i);
			if(findSelectedList(project)) {
				BertStartup.log.writeLog("start add builder " + project.getName());
				this.addBuilder(project);
				BertStartup.log.writeLog("finish add builder " + project.getName());
			}else {
				BertStartup.log.writeLog("start remove builder " + project.getName());
				this.removeBuilder(project);
				BertStartup.log.writeLog("finish remove builder " + project.getName());
			}
		}
		
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// totalProjList stays empty until run fills it, so updateNature before run changes
		// nothing.
		totalProjList = new ArrayList<IProject>();
		selectedProjList = new ArrayList<IProject>();
		getSelectedProjs(selectedProjList);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	@Override
	public void run(IAction action) {
		
		BertStartup.log.writeLog("start select project");
		Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// update all projects
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		
		// Both lists are rebuilt on each run, so the dialog reflects projects created or deleted
		// since init.
		totalProjList = new ArrayList<IProject>();
		
		for(int j=0 ;j < projects.length; j++){
			IProject project = projects[j];
			totalProjList.add(project);
		}
		
		selectedProjList  = new ArrayList<IProject>();
		getSelectedProjs(selectedProjList);
		
		BertStartup.log.writeLog("update all projects");
		
		SelectProjectDialog dialog = new SelectProjectDialog(parentShell,totalProjList,selectedProjList);
		BertStartup.log.writeLog("create project dialog success");
		// Any result but OK leaves every project's nature unchanged.
		if(dialog.open() == Window.OK) {
			BertStartup.log.writeLog("OK button of project selection dialog pressed");
			// The field is replaced before updateNature, which reads selectedProjList to decide
			// which projects are selected.
			selectedProjList = dialog.getSelectedList();
			updateNature();
			BertStartup.log.writeLog("Nature updated!");
		}else {
			BertStartup.log.writeLog("OK button of project selection dialog does not pressed");
		}
		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
