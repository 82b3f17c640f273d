/*
 * Gathers the names of the fields declared in a compilation unit. process makes the unit accept
 * this visitor, and each field declaration adds one name per declared variable, so "int a, b;"
 * adds "a" and "b".
 */
package org.evdatec.bertplugin.views;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class FieldDetector extends ASTVisitor {
	
    /**
     * Never cleared, so names from several process calls accumulate.
     */
    ArrayList<String> fieldNameList = new ArrayList<String>();

    public boolean visit(FieldDeclaration node) {
        for (Iterator iter = node.fragments().iterator(); iter.hasNext();) {
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) iter.next();
            fieldNameList.add(fragment.getName().getIdentifier());
        }
        return true; // false if you don't need to traverse deeper
    }

	public void process(CompilationUnit unit) {
	    unit.accept(this);
	}
	
	public List<String> getFieldNameList() {
		return fieldNameList;
	}
}
