/*
 * Lists the orders the history table can be sorted in, keeps a display name for each constant in a
 * parallel array indexed by ordinal, and maps an integer ordinal back to its constant.
 */
package com.draleto.heapdetective.ui;

/**
 * Enumeration of the various methods for sorting the history table.
 *
 */
public enum HistorySortOrder {
	LARGEST_VAL_CHANGE,
	LARGEST_PCT_CHANGE,
	LARGEST_VALUE,
	CLASS_NAME;
	
	/**
	 * Entries must stay in the same order as the constants above, since getDisplayName looks a
	 * name up by ordinal and getDisplayNames hands the array out as is.
	 */
	private static final String[] displayNames = { "Largest Absolute Change", "Largest Percent Change",  "Largest Value",  "Class Name" };
	
	public static String[] getDisplayNames() {
		return displayNames;
	}	
	
	public static String getDisplayName(HistorySortOrder enumInst) {
		return displayNames[enumInst.ordinal()];
	}
	
	public static HistorySortOrder toEnum(int ordinal) {
		if (ordinal == LARGEST_PCT_CHANGE.ordinal()) {
			return LARGEST_PCT_CHANGE;
		} else if (ordinal == LARGEST_VAL_CHANGE.ordinal()) {
			return LARGEST_VAL_CHANGE;
		} else if (ordinal == LARGEST_VALUE.ordinal()) {
			return LARGEST_VALUE;
		} else if (ordinal == CLASS_NAME.ordinal()) {
			return CLASS_NAME;
		} else {
			throw new IndexOutOfBoundsException("Invalid HistorySortOrder ordinal value (" + ordinal + ")");
		}
	}
};
