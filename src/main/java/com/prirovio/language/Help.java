package com.prirovio.language;

/**
 * The answer to a help request: the page to open, or null.
 */
public class Help {
	public String url;
}
