package io.dcloud.core;

/**
 * Maps one item to another value.
 */
public interface IMap<S, T> {
	T map(S item);
}
