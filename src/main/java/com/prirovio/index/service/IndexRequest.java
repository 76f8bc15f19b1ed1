package com.prirovio.index.service;

import com.prirovio.language.Project;

import java.net.URI;

/**
 * One file to index, with the project whose index receives it.
 */
public class IndexRequest {
	private final Project fProject;
	private final URI fIndexURI;

	public IndexRequest(Project project, URI indexURI) {
		fProject = project;
		fIndexURI = indexURI;
	}

	/** The file being indexed. */
	public URI getIndexURI() {
		return fIndexURI;
	}

	public Project getProject() {
		return fProject;
	}
}
