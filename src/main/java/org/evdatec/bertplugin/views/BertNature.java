/*
 * Adds BertBuilder to a project's build spec when the nature is configured, and takes it out on
 * deconfigure. Both methods read the project description, build a new command array and write the
 * description back, so setProject must have given them a project first.
 */
package org.evdatec.bertplugin.views;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The nature org.evdatec.bertplugin.bertNature: setting it on a project puts BertBuilder at the
 * end of the project's build spec, removing it takes the builder out again.
 */
public class BertNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		// A builder already in the spec makes configure return without writing, so configuring
		// twice never adds a second Bert command.
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].getBuilderName().equals(BertBuilder.BUILDER_ID)) {
				return;
			}
		}
		// The old commands keep their order and the new one takes the last slot, so [java] becomes
		// [java, bert].
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		ICommand command = desc.newCommand();
		command.setBuilderName(BertBuilder.BUILDER_ID);
		newCommands[commands.length] = command;
		desc.setBuildSpec(newCommands);
		project.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].getBuilderName().equals(BertBuilder.BUILDER_ID)) {
				// Cuts out the command at i: for [A, bert, C] with i = 1, A goes to slot 0 and C
				// to slot 1. Only the first match is removed, and with no match the description is
				// not rewritten.
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
				desc.setBuildSpec(newCommands);
				project.setDescription(desc, null);
				return;
			}
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
