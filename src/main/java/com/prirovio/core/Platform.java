package com.prirovio.core;

/** The kind of a connected device. */
public enum Platform {
	IPHONE, IPAD
}
