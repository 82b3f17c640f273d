/*
 * Subclasses Javassist's CodeConverter and overrides insertBeforeMethod only to delegate to the
 * superclass, so behavior is unchanged.
 */
package velnedex.instrumenter;

import javassist.CannotCompileException;
import javassist.CodeConverter;
import javassist.CtMethod;

public class SetUpConverter extends CodeConverter {
	@Override
	public void insertBeforeMethod(CtMethod method, CtMethod beforeMethod)
	throws CannotCompileException {
		super.insertBeforeMethod(method, beforeMethod);
	}
}
