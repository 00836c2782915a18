/*
 * Names the two kinds of per-class history value the table can show, keeps their display names in
 * a parallel array indexed by ordinal, and maps an integer ordinal back to a constant, throwing
 * IndexOutOfBoundsException for any other value.
 */
package com.draleto.heapdetective.ui;

/**
 * Enumeration for the different types of historical data to display.
 *
 */
public enum HistoryValueType {
	INSTANCE_SIZE,
	INSTANCE_COUNT;
	
	private static final String[] displayNames = { "Total Size", "Instance Count" };
	
	public static String[] getDisplayNames() {
		return displayNames;
	}
	
	public static String getDisplayName(HistoryValueType enumInst) {
		return displayNames[enumInst.ordinal()];
	}
	
	public static HistoryValueType toEnum(int ordinal) {
		if (ordinal == INSTANCE_SIZE.ordinal()) {
			return INSTANCE_SIZE;
		} else if (ordinal == INSTANCE_COUNT.ordinal()) {
			return INSTANCE_COUNT;
		} else {
			throw new IndexOutOfBoundsException("Invalid HistoryValueType ordinal value (" + ordinal + ")");
		}
	}
	
}
