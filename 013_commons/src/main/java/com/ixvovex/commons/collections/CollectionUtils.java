package com.ixvovex.commons.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Transformer;

/**
 * List helpers for the configuration utilities.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** Sorts the list in its natural order, in place, and returns it. */
    public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
        Collections.sort(list);
        return list;
    }

    /** The remaining elements of the iterator, in order. */
    public static List<Object> asList(Iterator<?> iterator) {
        List<Object> result = new ArrayList<Object>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

    /** A new list with the transformer's result for each element, in order. */
    public static List<Object> transform(List<?> list, Transformer transformer) {
        List<Object> result = new ArrayList<Object>(list.size());
        for (Object element : list) {
            result.add(transformer.transform(element));
        }
        return result;
    }
}
