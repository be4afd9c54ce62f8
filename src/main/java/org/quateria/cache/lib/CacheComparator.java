/*
 * Serializable comparator that orders cache keys by natural String order; Clone installs one for
 * each added address.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Comparator;

public class CacheComparator implements Serializable, Comparator<String> {
	private static final long serialVersionUID = -5547720960251952411L;
	 
	@Override
    public int compare(String o1, String o2) {
        return o1.compareTo(o2);
    }
	 
}
