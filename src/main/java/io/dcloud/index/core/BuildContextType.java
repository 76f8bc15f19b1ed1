package io.dcloud.index.core;

/**
 * Why a file is indexed: as part of a whole-project build, or alone after it changed.
 */
public enum BuildContextType {
	FULL_BUILD, FILE_CHANGED
}
