/*
 * Helpers that build workspace fixtures for the workbench tests: plain and Java projects, files
 * and folders, the Bert nature, and a wait for the automatic build. javaProject combines them: it
 * writes the sources, lets the Java builder and javac compile them, refreshes the workspace and
 * hands the project to Bert, waiting for a build after each step.
 */
package org.evdatec.bertplugin.tests;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.tools.ToolProvider;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.evdatec.bertplugin.actions.SelectProjectActionDelegate;

/** Projects the tests write into the workspace. */
public class Projects {

	public static final String NATURE = "org.evdatec.bertplugin.bertNature";

	public static IProject create(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// create fails on a project that already exists, so each name can be used only once per
		// workspace.
		project.create(null);
		project.open(null);
		return project;
	}

	/** Creates or changes the file, and its folders. */
	public static IFile write(IProject project, String path, String content) throws CoreException {
		// Missing folders are made first, and an existing file is overwritten with force set.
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
		// Recurses to the outermost missing folder and creates the folders on the way back; the
		// project itself is not an IFolder, so the recursion stops there.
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
		IProjectDescription desc = project.getDescription();
		String[] natures = Arrays.copyOf(desc.getNatureIds(), desc.getNatureIds().length + 1);
		natures[natures.length - 1] = NATURE;
		desc.setNatureIds(natures);
		// Setting the description runs the nature's configure, and that is what puts the builder
		// into the build spec the tests check.
		project.setDescription(desc, null);
	}

	/**
	 * A Java project that Eclipse's Java builder compiles, src/ to bin/, against the running JDK
	 * and the plug-in's junit.jar. Sources of another folder, such as test/ (default package tests),
	 * are compiled to bin/<folder>/ with javac, as JDT nests no output folder in another. The
	 * project is built and then chosen for Bert, with its first snapshot, as Select Projects does.
	 */
	public static IProject javaProject(String name, String... pathsAndSources) throws Exception {
		IProject project = create(name);
		IProjectDescription desc = project.getDescription();
		// The Java nature replaces any natures set before.
		desc.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(desc, null);
		IJavaProject javaProject = JavaCore.create(project);
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions("17", options);
		javaProject.setOptions(options);
		String junit = new File(FileLocator.getBundleFile(Platform.getBundle("org.evdatec.bertplugin")), "junit.jar").getPath();
		// src is the only source folder, the running JDK's jrt-fs.jar and junit.jar are the
		// libraries, and bin is the output folder.
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaCore.newLibraryEntry(new Path(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null),
				JavaCore.newLibraryEntry(new Path(junit), null, null) }, project.getFullPath().append("bin"), null);
		// The arguments are path and content pairs: ("src/A.java", a, "test/ATest.java", b) writes
		// two files.
		for (int i = 0; i < pathsAndSources.length; i += 2) {
			write(project, pathsAndSources[i], pathsAndSources[i + 1]);
		}
		build();
		String location = project.getLocation().toString();
		for (int i = 0; i < pathsAndSources.length; i += 2) {
			String path = pathsAndSources[i];
			if (!path.startsWith("src/")) {
				// Files outside src/ are compiled by javac into bin/<first folder>, for example
				// test/ATest.java into bin/test. They compile against the Java builder's bin and
				// junit.jar, which is why the first build has to run before this step.
				String folder = path.substring(0, path.indexOf('/'));
				if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", location + "/bin/" + folder,
						"-cp", location + "/bin:" + junit, location + "/" + path) != 0) {
					throw new AssertionError("javac failed on " + path);
				}
			}
		}
		// The refresh makes the workspace see the class files javac wrote, and the build after it
		// settles the resulting change.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		build();
		new SelectProjectActionDelegate().addBuilder(project);
		build();
		return project;
	}

	/** Waits for the workspace's automatic build, the Java builder's and Bert's. */
	public static void build() throws Exception {
		// The pause gives a fresh change time to schedule the auto-build job, wakeUp starts a
		// sleeping one, and join blocks until all jobs of that family are done.
		Thread.sleep(500);
		Job.getJobManager().wakeUp(ResourcesPlugin.FAMILY_AUTO_BUILD);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	public static String read(IProject project, String path) throws Exception {
		File file = new File(project.getLocation().toFile(), path);
		// A missing file reads as an empty string.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}
}
