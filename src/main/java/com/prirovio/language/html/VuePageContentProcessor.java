package com.prirovio.language.html;

/**
 * The nested processor for Vue pages.
 */
public class VuePageContentProcessor extends AbstractNestedContentProcessor {
}
