package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.jvm.JvmArrayHeapObjectInfo;

/**
 * A range of element indices, start to end inclusive, of one array: a node of the object tree.
 */
public class ArrayElementRange {
	protected JvmArrayHeapObjectInfo arrayObj;
	protected int start;
	protected int end;

	public ArrayElementRange(JvmArrayHeapObjectInfo arrayObj, int start, int end) {
		this.arrayObj = arrayObj;
		this.start = start;
		this.end = end;
	}

	public JvmArrayHeapObjectInfo getArrayObj() {
		return arrayObj;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getLength() {
		return end - start + 1;
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
