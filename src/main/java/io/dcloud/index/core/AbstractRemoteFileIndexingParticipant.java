package io.dcloud.index.core;

import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.Project;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Indexes one kind of file: requestIndex reads the file, submitIndex puts what it found into the
 * project index and saveIndex caches it for completion.
 */
public abstract class AbstractRemoteFileIndexingParticipant {

	public abstract void requestIndex(IndexRequest request, IProgressMonitor monitor);

	public abstract void submitIndex(IndexRequest request);

	public abstract void saveIndex(IndexRequest request, Index index);

	protected Project getProject(IndexRequest request) {
		return request.getProject();
	}

	/** Runs the three steps for one file. */
	public void index(IndexRequest request, Index index, IProgressMonitor monitor) {
		requestIndex(request, monitor);
		submitIndex(request);
		saveIndex(request, index);
	}
}
