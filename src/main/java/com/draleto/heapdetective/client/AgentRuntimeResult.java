/*
 * Holds the runtime figures an agent reports for the RUNTIME command: class and thread counts,
 * total, maximum and free heap sizes, processor count and an update time. They are kept as plain
 * fields with getters and setters. Nothing is derived or checked, and each field reads zero until
 * its setter runs.
 */
package com.draleto.heapdetective.client;

/**
 * Groupings Java runtime data fetched from an agent.
 *
 */
public class AgentRuntimeResult extends AgentResult {

	protected long lastUpdate;

	protected int totalClasses;
	protected int totalThreads;

	protected long totalHeapSize;
	protected long maxHeapSize;
	protected long freeHeapSize;

	protected int availableProcessors;

	/**
	 * Constructor
	 */
	public AgentRuntimeResult() {
		// Passing RUNTIME here is what lets AgentResponse.getResult and setResult, which compare
		// commands with ==, find or replace this result.
		super(AgentCommandType.RUNTIME);
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getTotalClasses() {
		return totalClasses;
	}

	public void setTotalClasses(int totalClasses) {
		this.totalClasses = totalClasses;
	}

	public long getTotalHeapSize() {
		return totalHeapSize;
	}

	public void setTotalHeapSize(long totalHeapSize) {
		this.totalHeapSize = totalHeapSize;
	}

	public long getMaxHeapSize() {
		return maxHeapSize;
	}

	public void setMaxHeapSize(long maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}

	public long getFreeHeapSize() {
		return freeHeapSize;
	}

	public void setFreeHeapSize(long freeHeapSize) {
		this.freeHeapSize = freeHeapSize;
	}

	public int getTotalThreads() {
		return totalThreads;
	}

	public void setTotalThreads(int totalThreads) {
		this.totalThreads = totalThreads;
	}

	public int getAvailableProcessors() {
		return availableProcessors;
	}

	public void setAvailableProcessors(int availableProcessors) {
		this.availableProcessors = availableProcessors;
	}
}
