package io.dcloud.core;

/**
 * Decides whether an item is kept.
 */
public interface IFilter<T> {
	boolean include(T item);
}
