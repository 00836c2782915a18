/*
 * Renders history table cells as grouped integers and, for columns after the first, appends the
 * change from the previous snapshot as either a percentage or an absolute difference, colored by
 * direction. It reads the sort order and value type from the table's HistoryTableModel, so the
 * table's model must be that class.
 */
package com.draleto.heapdetective.ui;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class HistoryTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -1372639006719500133L;
	private NumberFormat valFmt = NumberFormat.getIntegerInstance();
	
	public HistoryTableCellRenderer() {
		valFmt.setGroupingUsed(true);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {

		JLabel cmp = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The view row is mapped to the model row so that the FREE_HEAP_SIZE_ROW check and the
		// getValueAt call below use model indices even when the table view is sorted.
		row = table.convertRowIndexToModel(row);
		
		HistoryTableModel mdl = (HistoryTableModel) table.getModel();
		HistoryValueType valueType = mdl.getValueType();
		HistorySortOrder sortOrder = mdl.getSortOrder();

		long rawValue = 0;
		long diff = 0;
		float pctChg = 0;
		
		if (value instanceof ClassHistoryInfo) {				
			ClassHistoryInfo histValues = (ClassHistoryInfo)value;
			
			rawValue = (valueType == HistoryValueType.INSTANCE_COUNT) ? histValues.getTotalInstances() : histValues.getTotalSize();
			
			if (column > 0) {
				pctChg = (valueType == HistoryValueType.INSTANCE_COUNT) ? histValues.getInstancePctChange() : histValues.getSizePctChange();
				diff = (valueType == HistoryValueType.INSTANCE_COUNT) ? histValues.getInstanceChange() : histValues.getSizeChange();
			}
		} else if (value instanceof Number) {
			rawValue = ((Number)value).longValue();

			if (column > 0) {
				// For summary rows the prior value is read from the column to the left; for
				// example, 150 after 120 gives a diff of 30 and a pctChg of 25.
				long priorVal = ((Number)mdl.getValueAt(row, column - 1)).longValue();
				diff = (rawValue - priorVal);
				pctChg = ((float)diff / (float)priorVal) * 100;
			}
		} else {
			return cmp;
		}
		
		String color = null;
		
		if (column == 0 || sortOrder == HistorySortOrder.LARGEST_VALUE) {
			cmp.setText(valFmt.format(rawValue));
		} else if (Float.isInfinite(pctChg) || Float.isNaN(pctChg)) {	//was zero
			cmp.setText(String.format("<html>%s<font size=-2 color=red> (+)</font></html>", valFmt.format(rawValue)));
		} else {
			if (diff == 0) {
				color = "";
			} else if (row == HistoryTableModel.FREE_HEAP_SIZE_ROW) {
				// Free heap that grows is shown in blue and free heap that shrinks in red, the
				// reverse of every other row, where growth is red.
				color = (diff < 0) ? "color=red" : "color=blue";
			} else {
				color = (diff > 0) ? "color=red" : "color=blue";
			}
	
			if (sortOrder == HistorySortOrder.LARGEST_PCT_CHANGE) {
				cmp.setText(String.format("<html>%s<font size=-2 %s> (%+,.2f%%)</font></html>", valFmt.format(rawValue), color, pctChg));
			} else {
				cmp.setText(String.format("<html>%s<font size=-2 %s> (%+,d)</font></html>", valFmt.format(rawValue), color, diff));
			}				
	
		}
		return cmp;
	}

}
