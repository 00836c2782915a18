package com.draleto.heapdetective.client;

/**
 * Commands that can be issued to an agent.
 * 
 * The information that is organized below is intentionally somewhat
 * data-driven.  The command abstraction is expressed in ordinal
 * values that correspond directly with an array of string
 * descriptions, which can be used to drive a menu.
 */
public enum AgentCommandType {
	
	// Enum values
	RUNTIME,				// 0 - runtime summary
	/**
	 * Keep this order: each ordinal indexes displayNames, so a constant added or moved needs its
	 * name at the same position, and toEnum needs a new branch.
	 */
	SYSTEM_PROPS,			// 1 - dump system properties exposed by JVM
	SNAPSHOT,				// 2 - take snapshot of JVM state
	PERFORM_GC;				// 3 - perform garbage collection
	
	
	// Matching string descriptions for each enum value, ie:
	// displayNames[this.ordinal()]
	private static final String[] displayNames = {
		"Runtime Summary",
		"System Properties",
		"Take JVM Snapshot",
		"Perform Garbage Collection"	};

	/**
	 * Get the array of display name strings.
	 * 
	 * @return the display names, indexed by ordinal
	 */
	public static String[] getDisplayNames() {
		// Returns the shared array itself, so a caller writing into it changes the names seen
		// everywhere.
		return displayNames;
	}
	
	/**
	 * Get the display name string.
	 * 
	 * @return the display name of the given command
	 */
	public static String getDisplayName(AgentCommandType enumInst) {
		// Throws ArrayIndexOutOfBoundsException if a constant has no matching display name.
		return displayNames[enumInst.ordinal()];
	}

	/**
	 * Convert from ordinal value to AgentCommandType enum instance.
	 * 
	 * @param ordinal
	 * @return the matching enum instance
	 */
	public static AgentCommandType toEnum(int ordinal) {
		if (ordinal == AgentCommandType.RUNTIME.ordinal()) {
			return AgentCommandType.RUNTIME;
		} else if (ordinal == AgentCommandType.SYSTEM_PROPS.ordinal()) {
			return AgentCommandType.SYSTEM_PROPS;
		} else if (ordinal == AgentCommandType.SNAPSHOT.ordinal()) {
			return AgentCommandType.SNAPSHOT;
		} else if (ordinal == AgentCommandType.PERFORM_GC.ordinal()) {
			return AgentCommandType.PERFORM_GC;
		} else {
			// Any value outside 0..3, negatives included, ends here.
			throw new IndexOutOfBoundsException("Invalid AgentCommandType ordinal value (" + ordinal + ")");
		}
	}
}
