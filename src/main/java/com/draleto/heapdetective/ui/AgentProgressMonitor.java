package com.draleto.heapdetective.ui;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Shows the progress of a running agent command, in percent, and lets the user cancel it. May be
 * updated from any thread; the dialog itself is updated on the event thread.
 */
public class AgentProgressMonitor extends ProgressMonitor {
	protected Component parent;
	protected int lastPercent = -1;

	public AgentProgressMonitor(Component parent, Object message) {
		super(parent, message, "", 0, 100);
		this.parent = parent;
	}

	/**
	 * The window that the monitor and the parser's questions belong to.
	 */
	public Component getParent() {
		return parent;
	}

	public boolean isUserCancelled() {
		return isCanceled();
	}

	/**
	 * A null note keeps the note shown. Unchanged values are not passed on, since the parser
	 * reports on every element.
	 */
	public void updateProgress(final int percent, final String note) {
		if (percent == lastPercent && note == null) {
			return;
		}
		lastPercent = percent;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (note != null) {
					setNote(note);
				}
				setProgress(percent);
			}
		});
	}
}
