/*
 * Sorts Airport objects in ascending order of getSortValue through the raw Comparator interface.
 */
package com.alravio.efis;

import java.util.Comparator;

class ValueComparator implements Comparator {

    public int compareValues(Airport a, Airport b) {
        int valA = a.getSortValue();
        int valB = b.getSortValue();

        // Comparing directly avoids the overflow that subtracting the ints could cause.
        if (valA < valB) return -1;
        else if (valA == valB) return 0;
        else return 1;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareValues((Airport) o1, (Airport) o2);
    }
}
