/*
 * Feeds a Swing table with per-class heap statistics from an agent snapshot, one row per class
 * giving its name, instance count, total size and average size. setResults copies or filters the
 * class list and keeps the snapshot's totals. getValuePercentage later uses those totals to
 * express a row's count or size as a fraction of the whole heap. The JTable passed to setTable
 * must be set before setResults or getSelectedClass, since both reach into it for sorting and
 * selection. Row indexes taken by getValueAt and getClassInfo are model indexes, not view indexes.
 */
package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.client.AgentSnapshotResult;
import com.draleto.heapdetective.jvm.JvmClassInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;

public class HeapClassTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 6921526596834697114L;
	
	private static final int CLASS_NAME_COL = 0;
	private static final int INST_COUNT_COL = 1;
	private static final int TOTAL_SIZE_COL = 2;
	private static final int AVG_SIZE_COL = 3;
	
	protected JTable table;
	protected ArrayList<JvmClassInfo> classes;
	protected long totalInstanceCount;
	protected long totalHeapSize;
	
	public HeapClassTableModel()
	{
	}
	
	public void setTable(JTable table) {
		this.table = table;
	}
	
	/**
	 * A null snapshot empties the model. The filter picks the rows: null or an empty string keeps
	 * every class, and a JvmClassInfo keeps just that class. Anything else is a regular expression
	 * that must match the whole class name, so "java\.util\..*" keeps java.util classes but "util"
	 * keeps none of them. An invalid pattern makes Pattern.compile throw PatternSyntaxException,
	 * which is not caught here.
	 */
	public void setResults(AgentSnapshotResult snapshot, Vector<JvmClassInfo> classes, Object classFilter) {
		if (snapshot == null) {
			clear();
			return;
		}
		totalInstanceCount = snapshot.getTotalInstanceCount();
		totalHeapSize = snapshot.getTotalHeapSize();
		if ((classFilter == null) || (classFilter.toString().length() == 0)) {
			this.classes = new ArrayList<JvmClassInfo>(classes);
		} else if (classFilter instanceof JvmClassInfo) {
			this.classes = new ArrayList<JvmClassInfo>(1);
			this.classes.add((JvmClassInfo)classFilter);
		} else {
			Pattern pattern = Pattern.compile(classFilter.toString());
			this.classes = new ArrayList<JvmClassInfo>();
			for (int i=0; i<classes.size(); i++) {
				JvmClassInfo classInfo = classes.get(i);
				Matcher m = pattern.matcher(classInfo.getName());
				if (m.matches()) {
					this.classes.add(classInfo);
				}
			}
		}
		
		// Sort keys are set after the structure change so the new rows start sorted by total size,
		// largest first; the table must already have a row sorter.
		fireTableStructureChanged();
		table.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey(TOTAL_SIZE_COL, SortOrder.DESCENDING)));
	}
	
	@Override
	public int getRowCount() {
		return (classes == null) ? 0 : classes.size();
	}

	@Override
	public int getColumnCount() {		
		return 4;
	}
	
	@Override
	public String getColumnName(int column) {
		switch (column) {
			case CLASS_NAME_COL:
				return "<html><b>Class</b></html>";
			case INST_COUNT_COL:
				return "<html><b>Instance Count</b></html>";
			case TOTAL_SIZE_COL:
				return "<html><b>Total Size</b> (bytes)</html>";
			case AVG_SIZE_COL:
				return "<html><b>Average Size</b> (bytes)</html>";
		}
		return "";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == CLASS_NAME_COL)
			return String.class;
		return Long.class;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false; // all class information non-editable;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex < 0 || columnIndex >= getColumnCount()) {
			return "";
		}
		
		JvmClassInfo classInfo = getClassInfo(rowIndex);
		
		switch (columnIndex) {
			case CLASS_NAME_COL:
				return classInfo.getName();
			case INST_COUNT_COL:
				return classInfo.getTotalInstances();
			case TOTAL_SIZE_COL:
				return classInfo.getTotalSize();
			case AVG_SIZE_COL:
				// Integer division, and zero when there are no instances: 1000 bytes over 3
				// instances shows 333.
				return classInfo.getTotalInstances() <= 0 ? 0L : (classInfo.getTotalSize()/classInfo.getTotalInstances());
		}
		
		return "";
	}

	/**
	 * Returns a fraction of the snapshot total rather than a percentage: 250 of 1000 instances
	 * gives 0.25. Only the instance count and total size columns have one. The class and average
	 * columns, an out-of-range row, or a zero total all give -1.
	 */
	public double getValuePercentage(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= getRowCount() || columnIndex <= 0 || columnIndex >= getColumnCount()) {
			return -1;
		}
		
		JvmClassInfo classInfo = getClassInfo(rowIndex);
		
		if ((columnIndex == INST_COUNT_COL) && (totalInstanceCount > 0)) {
			return (double)classInfo.getTotalInstances()/(double)totalInstanceCount;
		}
		
		if ((columnIndex == TOTAL_SIZE_COL) && (totalHeapSize > 0)) {
			return (double)classInfo.getTotalSize()/(double)totalHeapSize;
		}
		
		return -1;
	}
	
	public double getColumnWidthWeight(int columnIndex) {
		// The four weights sum to 1.0, since 0.55 + 3 × 0.15 = 1.0.
		return (columnIndex == CLASS_NAME_COL) ? 0.55 : 0.15; // Allocate 55% of table width for Class column and remaining to other columns equally
	}

	public JvmClassInfo getSelectedClass() {
		// The selected view row is converted to a model row because sorting reorders the view.
		return getClassInfo(table.convertRowIndexToModel(table.getSelectedRow()));
	}
	
	public JvmClassInfo getClassInfo(int rowIndex) {
		return (rowIndex >= 0 && rowIndex < getRowCount()) ? classes.get(rowIndex) : null;
	}

	/**
	 * Zeroes the totals as well, so getValuePercentage returns -1 until new results arrive.
	 */
	public void clear() {
		classes = null;
		totalInstanceCount = 0;
		totalHeapSize = 0;
		fireTableStructureChanged();
	}

}
