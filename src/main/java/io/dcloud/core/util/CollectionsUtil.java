package io.dcloud.core.util;

import io.dcloud.core.IFilter;
import io.dcloud.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Collection helpers. com.prirovio.core.utils.CollectionsUtil extends this class.
 */
public class CollectionsUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return !isEmpty(map);
	}

	/** The items the filter includes, in iteration order; a null collection gives an empty list. */
	public static <T> List<T> filter(Collection<T> items, IFilter<? super T> filter) {
		List<T> result = new ArrayList<>();
		if (items != null) {
			for (T item : items) {
				if (filter.include(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/** Each item mapped, in iteration order; a null collection gives an empty list. */
	public static <S, T> List<T> map(Collection<S> items, IMap<? super S, T> mapper) {
		List<T> result = new ArrayList<>();
		if (items != null) {
			for (S item : items) {
				result.add(mapper.map(item));
			}
		}
		return result;
	}
}
