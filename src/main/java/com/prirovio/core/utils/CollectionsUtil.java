package com.prirovio.core.utils;

/**
 * Same helpers as io.dcloud.core.util.CollectionsUtil, reachable under this package's name.
 */
public class CollectionsUtil extends io.dcloud.core.util.CollectionsUtil {
}
