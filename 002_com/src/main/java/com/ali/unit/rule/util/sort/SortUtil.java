package com.ali.unit.rule.util.sort;

import java.util.Comparator;
import java.util.List;

/** Sorting. */
public class SortUtil {

    /** Sorts the list in place, keeping the order of equal elements. */
    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        list.sort(comparator);
    }
}
