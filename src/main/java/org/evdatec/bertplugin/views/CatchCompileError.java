/*
 * Finds error markers that should block a test run in a given project. compileErrors scans every
 * marker in the workspace and keeps those on that project or on a project it directly references.
 * It drops any marker whose severity isn't error or whose type is the builder marker id below.
 * hasCompileErrors and firstCompileError each rescan through compileErrors, so every call sees the
 * markers as they are at that moment.
 */
package org.evdatec.bertplugin.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class CatchCompileError {

	final IProject project;

	public CatchCompileError(IProject testRunInProject) {
		this.project = testRunInProject;
	}

	public boolean hasCompileErrors() throws CoreException {
		return !compileErrors().isEmpty();
	}

	/**
	 * Returns null rather than throwing when nothing qualifies; otherwise the first match in the
	 * order findMarkers gave.
	 */
	public IMarker firstCompileError() throws CoreException {
		List<IMarker> returnThis = compileErrors();
		if (returnThis.isEmpty()) {
			return null;
		}
		
		return returnThis.get(0);
	}

	public List<IMarker> compileErrors() throws CoreException {
		// A null type with subtypes included asks for markers of every type, at any depth below
		// the workspace root.
		IMarker[] markers = findAllMarkersInWorkspace();
		List<IMarker> compileErrorsArray = new ArrayList<IMarker>();
		for (int i = 0; i < markers.length; i++) {

			IMarker marker = markers[i];
			// A marker on the workspace root itself has no project and is skipped before the
			// project tests below.
			if (marker.getResource().getProject() != null) {
				if (inRelevantProjectOrImport(marker))
					if (preventsTesting(marker)) {
						compileErrorsArray.add(marker);
					}
			}
		}
		return compileErrorsArray;
	}

	protected IMarker[] findAllMarkersInWorkspace() throws CoreException {
		return ResourcesPlugin.getWorkspace().getRoot()
				.findMarkers(null, true, IResource.DEPTH_INFINITE);
	}

	private boolean inRelevantProjectOrImport(IMarker marker)
			throws CoreException {
		IProject markerProject = marker.getResource().getProject();
		if (!inProjectBeingBuilt(markerProject)
				&& !isPartOfReferencedProject(markerProject))
			return false;

		return true;
	}

	private boolean inProjectBeingBuilt(IProject markerProject) {
		return markerProject.equals(project);
	}

	protected boolean isPartOfReferencedProject(IProject markerProject)
			throws CoreException {
		// Only direct references count: a project referenced through another referenced project is
		// not checked.
		for (int x = 0; x < project.getReferencedProjects().length; x++)
			if (markerProject.equals(project.getReferencedProjects()[x]))
				return true;
		return false;
	}

	protected boolean preventsTesting(IMarker marker) throws CoreException {
		// The type is compared by plain equality, so only markers of exactly this id are ignored,
		// even at error severity; subtypes of it still count.
		if ((MarkerUtilities.getSeverity(marker) == IMarker.SEVERITY_ERROR)
				&& !marker.getType().equals(
						"org.evdatec.bertplugin.bertBuilderMarker")) {
			return true;
		} else {
			return false;
		}

	}
}
