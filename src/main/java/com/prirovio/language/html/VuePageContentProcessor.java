package com.prirovio.language.html;

/**
 * The nested processor for Vue pages.
 */
public abstract class VuePageContentProcessor extends AbstractNestedContentProcessor {
}
