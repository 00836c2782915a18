/*
 * Abstract Comparator over JvmObjectInfo whose default compare orders objects by their toString
 * text, reversed only when the order is DESCENDING. The static helpers apply the same flip to
 * longs, floats and strings so that subclasses can sort on a single key; ASCENDING and UNSORTED
 * both sort ascending.
 */
package com.draleto.heapdetective.jvm;

import java.util.Comparator;

import javax.swing.SortOrder;

public abstract class JvmInfoComparator implements Comparator<JvmObjectInfo> {
	protected SortOrder order;
	
	public JvmInfoComparator(SortOrder order) {
		this.order = order;
	}
	public int	compare(JvmObjectInfo o1, JvmObjectInfo o2) {
		if(order == SortOrder.DESCENDING) {
			return o2.toString().compareTo(o1.toString());
		}
		return o1.toString().compareTo(o2.toString());
	}
	/**
	 * The difference is reduced to -1, 0 or 1, so callers see only its sign.
	 */
	public static int compareValues(SortOrder order, long v1, long v2) {
		long diff = (order == SortOrder.DESCENDING) ? v2 - v1 : v1 - v2; 
		if(diff < 0) {
			return -1;
		} else if(diff > 0) {
			return 1;
		}
		return 0;
	}
	public static int compareValues(SortOrder order, float v1, float v2) {
		if(order == SortOrder.DESCENDING) {
			return Float.compare(v2, v1);
		}
		return Float.compare(v1, v2);
	}
	public static int compareStrings(SortOrder order, String v1, String v2) {
		if(order == SortOrder.DESCENDING) {
			return v2.compareTo(v1);
		}
		return v1.compareTo(v2);
	}
}
