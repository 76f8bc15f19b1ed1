package com.prirovio.language;

import java.io.File;

import org.eclipse.core.runtime.CoreException;

/**
 * Visits the files of a project walk (Project.accept). Returning true for a folder visits its
 * children; a CoreException with the cancel status ends the walk.
 */
public interface IProjectVisitor {
	boolean visit(File file) throws CoreException;
}
