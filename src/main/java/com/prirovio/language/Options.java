package com.prirovio.language;

/**
 * The parameters of one completion request. offset is the caret; prefix the word typed before it.
 * range_start and range_length, when set (not -1), bound the part of the document to work on.
 */
public class Options {
	public int offset;
	public String prefix = "";
	public int range_start = -1;
	public int range_length = -1;
}
