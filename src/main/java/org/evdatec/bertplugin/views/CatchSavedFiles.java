/*
 * Collects the changed .java and .class files of a resource delta as the workspace walks it. Both
 * lists grow with every visit and the getters hand back the live lists, so entries from earlier
 * walks stay unless a new instance is used.
 */
package org.evdatec.bertplugin.views;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class CatchSavedFiles implements IResourceDeltaVisitor {
	
	List<String> classNames = new ArrayList<String>();
	List<IPath> absClassNames = new ArrayList<IPath>();
	
	public boolean visit(IResourceDelta delta) throws CoreException {
		handleResourceChanged(delta);
	   // to visit its children
		return true;
	}
	
	private void handleResourceChanged(IResourceDelta delta) {
		StringBuffer buf= new StringBuffer(80);
		buf.append(delta.getResource());
		String path = buf.toString();
		System.out.println("resource changed"+ path);	
		// Only strings starting with "L" count, and that first character is dropped, so
		// "L/proj/src/A.java" is stored as "/proj/src/A.java". Its file-system location goes into
		// absClassNames at the same index.
		if (path.startsWith("L") && (path.endsWith(".java") || path.endsWith(".class"))) {
			classNames.add(path.substring(1));
			IPath ipath = delta.getResource().getLocation();
			absClassNames.add(ipath);
		}

	}
	
	public List<String> getClassList() {
		return classNames;
	}
	
	public List<IPath> getAbsClassList() {
		return absClassNames;
	}
}
