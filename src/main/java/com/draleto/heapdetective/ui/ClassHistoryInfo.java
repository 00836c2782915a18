package com.draleto.heapdetective.ui;

/**
 * One class's total size and instance count in one saved snapshot, with its change against the
 * snapshot before.
 */
public class ClassHistoryInfo {
	protected long totalSize;
	protected int totalInstances;

	protected long sizeChange;
	protected int instanceChange;
	protected float sizePctChange;
	protected float instancePctChange;

	public ClassHistoryInfo(long totalSize, int totalInstances) {
		this.totalSize = totalSize;
		this.totalInstances = totalInstances;
	}

	/**
	 * Computes the changes against the prior values, which are taken as 0 for a new class (a null
	 * prior). Percentages of a prior 0 are infinite, or NaN when nothing changed.
	 */
	public void computeChanges(ClassHistoryInfo prior) {
		long priorSize = (prior == null) ? 0 : prior.getTotalSize();
		int priorInstances = (prior == null) ? 0 : prior.getTotalInstances();

		sizeChange = totalSize - priorSize;
		instanceChange = totalInstances - priorInstances;
		sizePctChange = ((float)sizeChange / (float)priorSize) * 100;
		instancePctChange = ((float)instanceChange / (float)priorInstances) * 100;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public int getTotalInstances() {
		return totalInstances;
	}

	public long getSizeChange() {
		return sizeChange;
	}

	public int getInstanceChange() {
		return instanceChange;
	}

	public float getSizePctChange() {
		return sizePctChange;
	}

	public float getInstancePctChange() {
		return instancePctChange;
	}
}
