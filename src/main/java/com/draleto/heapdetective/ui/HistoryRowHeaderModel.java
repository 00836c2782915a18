package com.draleto.heapdetective.ui;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the row header of the history table: one column of row labels.
 *
 */
public class HistoryRowHeaderModel extends AbstractTableModel {
	private static final long serialVersionUID = 2791163254087015530L;

	protected HistoryTableModel historyModel;

	public HistoryRowHeaderModel(HistoryTableModel historyModel) {
		this.historyModel = historyModel;
	}

	@Override
	public int getRowCount() {
		return historyModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int column) {
		return "";
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return historyModel.getRowHeader(rowIndex);
	}
}
