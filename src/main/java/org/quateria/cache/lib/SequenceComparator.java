/*
 * Orders sequence numbers ascending by natural Long order, and is serializable so skip-list maps
 * built with it can be serialized.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Comparator;

public class SequenceComparator implements Serializable, Comparator<Long> {
	
	private static final long serialVersionUID = -8520392336381647679L;

	
	@Override
	public int compare(Long o1, Long o2) {
		return o1.compareTo(o2);
	}

}
