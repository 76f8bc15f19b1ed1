package com.prirovio.pack.core;

/**
 * A pack/export request, read by gson.
 */
public class ExportAppRequest {

	/** The project folder. */
	public String project;
}
