package org.evdatec.bertplugin.tests;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/** Projects the tests write into the workspace. */
public class Projects {

	public static final String NATURE = "org.evdatec.bertplugin.bertNature";

	public static IProject create(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		return project;
	}

	/** Creates or changes the file, and its folders. */
	public static IFile write(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(path);
		mkdirs(file.getParent());
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(content.getBytes()), true, true, null);
		} else {
			file.create(new ByteArrayInputStream(content.getBytes()), true, null);
		}
		return file;
	}

	private static void mkdirs(Object container) throws CoreException {
		if (container instanceof IFolder && !((IFolder) container).exists()) {
			mkdirs(((IFolder) container).getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	public static boolean hasBuilder(IProject project) throws CoreException {
		for (ICommand command : project.getDescription().getBuildSpec()) {
			if (command.getBuilderName().equals("org.evdatec.bertplugin.bertBuilder")) {
				return true;
			}
		}
		return false;
	}

	public static void addNature(IProject project) throws CoreException {
		org.eclipse.core.resources.IProjectDescription desc = project.getDescription();
		String[] natures = Arrays.copyOf(desc.getNatureIds(), desc.getNatureIds().length + 1);
		natures[natures.length - 1] = NATURE;
		desc.setNatureIds(natures);
		project.setDescription(desc, null);
	}
}
