package com.prirovio.language;

/**
 * One go-to-definition answer. startOffset/endOffset mark the clicked word in the source document;
 * targetStartOffset/targetEndOffset the definition in filePath, -1 when unknown, in which case
 * searchText (a regular expression) may locate it.
 */
public class Definition {
	public String filePath;
	public int startOffset = -1;
	public int endOffset = -1;
	public int targetStartOffset = -1;
	public int targetEndOffset = -1;
	public String searchText;
}
