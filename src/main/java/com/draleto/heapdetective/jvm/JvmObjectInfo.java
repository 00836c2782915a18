/*
 * Abstract base for objects in a heap snapshot, keeping a tag, a size, a root flag and two lists
 * of reference records: referrers pointing in and referees pointing out. Subclasses supply the
 * class info, the retained and total sizes, and the printer. Identity is the tag alone. The nested
 * comparators and static helpers sort lists by size or retained size in either direction through
 * JvmInfoComparator.compareValues.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SortOrder;

public abstract class JvmObjectInfo {
	protected long	tag;
	/**
	 * -1 means the size was never set, so in an ascending sort it comes before any real size.
	 */
	protected long	size = -1;
	protected boolean	heapRoot = false;
	
	/**
	 * Both lists are created on the first add; until then the getters return null while the count
	 * methods return 0.
	 */
	protected ArrayList<JvmHeapReferenceInfo>	referrers;
	protected ArrayList<JvmHeapReferenceInfo>	referees;
	
	public abstract JvmClassInfo	getClassInfo();
	public abstract long getRetainedSize();
	public abstract long getTotalSize();
	public abstract void printHierarchy(PrintWriter output, int level);
	
	public long getTag() {
		return tag;
	}
	public void setTag(long tag) {
		this.tag = tag;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public boolean isHeapRoot() {
		return heapRoot;
	}
	public void setHeapRoot(boolean heapRoot) {
		this.heapRoot = heapRoot;
	}
	public int getReferrersCount() {
		return (referrers == null) ? 0 : referrers.size();
	}
	public int getRefereesCount() {
		return (referees == null) ? 0 : referees.size();
	}
	public void addReferrer(JvmHeapReferenceInfo heapRef) {
		if(referrers == null) {
			referrers = new ArrayList<JvmHeapReferenceInfo>();
		}
		referrers.add(heapRef);
	}
	public void addReferee(JvmHeapReferenceInfo heapRef) {
		if(referees == null) {
			referees = new ArrayList<JvmHeapReferenceInfo>();
		}
		referees.add(heapRef);
	}
	public ArrayList<JvmHeapReferenceInfo> getReferrers() {
		return referrers;
	}
	public ArrayList<JvmHeapReferenceInfo> getReferees() {
		return referees;
	}
	@Override
	public int hashCode() {
		// Folds the 64-bit tag into an int, which matches equals since both use only the tag.
		return (int)(tag ^ (tag >>> 32));
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof JvmObjectInfo) {
			if(((JvmObjectInfo)obj).getTag() == this.getTag()) {
				return true;
			}
			return false;
		}
		return false;
	}
	@Override
	public String toString() {
		// Falls back to Object.toString, which uses the tag-based hashCode.
		return super.toString();
	}
	public static class RetainedSizeComparator extends JvmInfoComparator {
		public RetainedSizeComparator(SortOrder order) {
			super(order);
		}
		public int	compare(JvmObjectInfo o1, JvmObjectInfo o2) {
			return compareValues(order, o1.getRetainedSize(), o2.getRetainedSize());
		}
	}
	public static class SizeComparator extends JvmInfoComparator {
		public SizeComparator(SortOrder order) {
			super(order);
		}
		public int	compare(JvmObjectInfo o1, JvmObjectInfo o2) {
			return compareValues(order, o1.getSize(), o2.getSize());
		}
	}
	/**
	 * Sorts the caller's list in place; Collections.sort is stable, so objects with equal sizes
	 * keep their relative order.
	 */
	public static void sortByRetainedSize(List<JvmObjectInfo> objects, SortOrder order) {
		Collections.sort(objects, new RetainedSizeComparator(order));
	}
	public static void sortBySize(List<JvmObjectInfo> objects, SortOrder order) {
		Collections.sort(objects, new SizeComparator(order));
	}
}
