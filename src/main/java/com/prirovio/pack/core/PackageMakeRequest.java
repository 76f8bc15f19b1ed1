package com.prirovio.pack.core;

/**
 * A pack/make request, read by gson.
 */
public class PackageMakeRequest {

	/** The project folder. */
	public String project;
}
