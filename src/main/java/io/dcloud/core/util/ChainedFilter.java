package io.dcloud.core.util;

import io.dcloud.core.IFilter;

/**
 * Includes an item only when every filter of the chain includes it; filters run in order and the
 * first refusal stops the chain.
 */
public class ChainedFilter<T> implements IFilter<T> {
	private final IFilter<? super T>[] fFilters;

	@SafeVarargs
	public ChainedFilter(IFilter<? super T>... filters) {
		fFilters = filters;
	}

	@Override
	public boolean include(T item) {
		for (IFilter<? super T> filter : fFilters) {
			if (filter != null && !filter.include(item)) {
				return false;
			}
		}
		return true;
	}
}
