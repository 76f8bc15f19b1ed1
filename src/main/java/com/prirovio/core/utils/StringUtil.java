package com.prirovio.core.utils;

/**
 * Same helpers as io.dcloud.core.util.StringUtil, reachable under this package's name.
 */
public class StringUtil extends io.dcloud.core.util.StringUtil {
}
