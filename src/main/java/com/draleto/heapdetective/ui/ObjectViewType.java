/*
 * Lists four object views, maps each to a display name by ordinal, and converts an int ordinal
 * back to its constant.
 */
package com.draleto.heapdetective.ui;

public enum ObjectViewType {
	ALL_OBJECTS,
	ROOT_OBJECTS,
	TOP_OBJECTS_RETAINED_SIZE,
	TOP_OBJECTS_SHALLOW_SIZE;

	private static final String[] displayNames;

	static {
	  // Names are indexed by ordinal, so their order must follow the constant declaration order.
	  displayNames = new String[] {
	       "All Objects",
	       "Heap Roots",
	       "Top Objects By Retained Size",
	       "Top Objects By Shallow Size", };
	}

	public static String[] getDisplayNames() {
		// The shared array itself is returned, so a caller's change alters what getDisplayName
		// returns.
		return (displayNames);
	}

	public static String getDisplayName(ObjectViewType enumInst) {
		return (displayNames[enumInst.ordinal()]);
	}

	/**
	 * For example, toEnum(2) yields TOP_OBJECTS_RETAINED_SIZE; any value outside 0 to 3 throws.
	 */
	public static ObjectViewType toEnum(int ordinal) {
		if (ordinal == ALL_OBJECTS.ordinal()) {
			return ALL_OBJECTS;
		} else if (ordinal == ROOT_OBJECTS.ordinal()) {
			return ROOT_OBJECTS;
		} else if (ordinal == TOP_OBJECTS_RETAINED_SIZE.ordinal()) {
			return TOP_OBJECTS_RETAINED_SIZE;
		} else if (ordinal == TOP_OBJECTS_SHALLOW_SIZE.ordinal()) {
			return TOP_OBJECTS_SHALLOW_SIZE;
		} else {
			throw (new IndexOutOfBoundsException("Invalid ObjectViewType ordinal value (" + ordinal + ")"));
		}
	}
}
