package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.client.AgentCommandType;

public class HeapUsageComboBoxItem {
	AgentCommandType usageType;
	
	/**
	 * Create a heap usage combo box item for the given type of heap usage.
	 * 
	 * @param type  The type of usage for which this combo box item applies.
	 */
	public HeapUsageComboBoxItem(AgentCommandType type) {
		usageType = type;
	}


	/**
	 * Returns the type of heap usage associated with this item.
	 * 
	 * @return The type of heap usage associated with the item.
	 */
	public AgentCommandType getUsageType() {
		return usageType;
	}
	
	@Override
	public String toString() {
		return AgentCommandType.getDisplayName(usageType);
	}
	/**
	 * Matches equals, since equal items share a usageType. A null type makes this throw.
	 */
	@Override
	public int hashCode() {
		return usageType.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		
		// A bare AgentCommandType counts as equal to the item holding it, so a combo box can be
		// searched by type alone.
		if (obj instanceof AgentCommandType) {
			return ((AgentCommandType)obj).equals(usageType);
		} else if (obj instanceof HeapUsageComboBoxItem) {
			return (((HeapUsageComboBoxItem)obj).usageType == usageType);
		} else {
			return false;
		}
	}
}
