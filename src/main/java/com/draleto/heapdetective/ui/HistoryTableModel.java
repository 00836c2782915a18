package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.client.AgentCommandType;
import com.draleto.heapdetective.client.AgentResponse;
import com.draleto.heapdetective.client.AgentRuntimeResult;
import com.draleto.heapdetective.client.AgentSnapshotResult;
import com.draleto.heapdetective.jvm.JvmClassInfo;
import com.draleto.heapdetective.jvm.JvmInfoComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;

/**
 * Table model for the history table in the HeapDetectiveUI window.
 *
 */
public class HistoryTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -1244206799995481600L;

	/**
	 * Row 6 (CLASS_START_ROW-1) is a blank separator between the summary rows and the per-class
	 * rows.
	 */
	public static final int 
		TOTAL_HEAP_SIZE_ROW = 0,
		FREE_HEAP_SIZE_ROW = 1,
		TOTAL_INSTANCES_ROW = 2,
		TOTAL_HEAP_REFS_ROW = 3,
		TOTAL_THREADS_ROW = 4,
		TOTAL_CLASSES_ROW = 5,
		CLASS_START_ROW = 7;

	
	/**
	 * Orders classes by their values in the latest saved snapshot under the current sortOrder and
	 * valueType. With no saved snapshot, classes tie unless they are sorted by name.
	 */
	protected class ClassHistoryComparer implements Comparable<ClassHistoryComparer> {
		public JvmClassInfo classInfo;
		
		public ClassHistoryComparer(JvmClassInfo classInfo) {
			this.classInfo = classInfo;
		}
		
		@Override
		public int hashCode() {
			return classInfo.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Equal means the same rank under the current settings, not the same class.
			return (obj instanceof ClassHistoryComparer) ? (compareTo((ClassHistoryComparer)obj) == 0) : false;
		}

		@Override
		public int compareTo(ClassHistoryComparer o) {
            SavedSnapshot snapshot = (savedResults == null || savedResults.isEmpty()) ? null : savedResults.get(savedResults.size() - 1);

			JvmClassInfo cls1 = classInfo;
			JvmClassInfo cls2 = o.classInfo;
			
			if (cls1 == null || cls2 == null) {
				return 0;
			} else if (sortOrder == HistorySortOrder.CLASS_NAME) {
				// Class names sort ascending; every other order is descending, largest first.
				return JvmInfoComparator.compareStrings(SortOrder.ASCENDING, cls1.getName(), cls2.getName());
			}
			
			ClassHistoryInfo v1 = (snapshot == null) ? null : snapshot.getClassInfo(cls1.getName());
			ClassHistoryInfo v2 = (snapshot == null) ? null : snapshot.getClassInfo(cls2.getName());

			// Classes absent from the latest snapshot, or with no snapshot, are treated as ties.
			if (v1 == null || v2 == null) {
				return 0;
			}
			
			int cmpVal = 0;
			
			if (valueType == HistoryValueType.INSTANCE_COUNT) {
				if (sortOrder == HistorySortOrder.LARGEST_VAL_CHANGE) {
					// Subtracting v1 from v2 gives a descending order.
					cmpVal = v2.getInstanceChange() - v1.getInstanceChange();
				} else if (sortOrder == HistorySortOrder.LARGEST_PCT_CHANGE) {
					cmpVal = JvmInfoComparator.compareValues(SortOrder.DESCENDING, v1.getInstancePctChange(), v2.getInstancePctChange());
				} else {
					cmpVal = v2.getTotalInstances() - v1.getTotalInstances(); 
				}
			} else {	//HistoryValueType.INSTANCE_SIZE
				if (sortOrder == HistorySortOrder.LARGEST_VAL_CHANGE) {
					cmpVal = JvmInfoComparator.compareValues(SortOrder.DESCENDING, v1.getSizeChange(), v2.getSizeChange());
				} else if (sortOrder == HistorySortOrder.LARGEST_PCT_CHANGE) {
					cmpVal = JvmInfoComparator.compareValues(SortOrder.DESCENDING, v1.getSizePctChange(), v2.getSizePctChange());
				} else {
					cmpVal = JvmInfoComparator.compareValues(SortOrder.DESCENDING, v1.getTotalSize(), v2.getTotalSize());
				} 
			}
			
			// If the items tied above, then sort by the other item (ie new instances with the same
			// instance change will be sorted by their instance size).
			if (cmpVal == 0 && sortOrder != HistorySortOrder.LARGEST_VALUE) {
				cmpVal = JvmInfoComparator.compareValues(SortOrder.DESCENDING, v1.getTotalSize(), v2.getTotalSize());
			}
			
			return cmpVal;
		}				
	}


	protected JTable table;
	protected HistoryRowHeaderModel rowHeaderModel;
	protected ArrayList<SavedSnapshot> savedResults;
	protected AgentRuntimeResult runtime;		
	protected AgentSnapshotResult snapshot;
	protected Vector<Integer> colWidths = new Vector<Integer>();
	/**
	 * SimpleDateFormat is not thread-safe, so column names must be formatted on one thread only.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
	
	protected int numCols;
	protected int numRows;

	protected HistorySortOrder sortOrder = HistorySortOrder.LARGEST_VAL_CHANGE;  
	protected HistoryValueType valueType = HistoryValueType.INSTANCE_SIZE;
    protected ArrayList<ClassHistoryComparer> sortedClasses;	


	/**
	 * Sets the table that this table model is assigned to.  The table is used to
	 * look up the currently selected row.
	 * 
	 * @param table  The table that uses this model.
	 */
	public void setTable(JTable table) {
		this.table = table;
	}
	
	
	/**
	 * Returns the current sort order of the table.
	 * 
	 * @return The current table sort order.
	 */
	public HistorySortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sets the sort order of the table.
	 * 
	 * @param sortOrder  The new table sort order.
	 */
	public void setSortOrder(HistorySortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}


	/**
	 * Returns the historical value type being displayed.
	 * 
	 * @return The historical value type being displayed
	 */
	public HistoryValueType getValueType() {
		return valueType;
	}
	
	
	/**
	 * Changes the historical value type being displayed.
	 * 
	 * @param valueType  The historical value type to be displayed.
	 */
	public void setValueType(HistoryValueType valueType) {
		this.valueType = valueType;
	}

	
	/**
	 * Sets the saved results to display in the table.  This creates the HistoryComparer for all classes
	 * and sorts them based on the current sort settings.  It also calculates the changes between the most
	 * recent results and prior results before sorting.
	 * 
	 * @param savedResults  The list of saved results to display in the table.
	 * @param curResults  The current set of unsaved results for which we need to compute historical sizes.
	 * @param curClasses  The current class list.
	 */
	public void setResults(
			ArrayList<SavedSnapshot> savedResults, 
			AgentResponse curResults, 
			Vector<JvmClassInfo> curClasses) {
		if (curResults == null) { 
			clear();
		} else {
			this.savedResults = savedResults;
			this.runtime = (AgentRuntimeResult)curResults.getResult(AgentCommandType.RUNTIME);		
			this.snapshot = (AgentSnapshotResult)curResults.getResult(AgentCommandType.SNAPSHOT);			
	
			// There is one column per saved snapshot, and a null list gives no columns.
			numCols = (savedResults == null ) ? 0 : savedResults.size();
			
			// curClasses must be non-null. The rows are the summaries, the separator and then one
			// row per class.
			numRows = curClasses.size() + CLASS_START_ROW;
			
			// If we have more than one saved result, compute each class's change between the
			// most recent snapshot and the one before it.
			if (numCols > 1) {
				SavedSnapshot curSS = savedResults.get(savedResults.size() - 1);
				SavedSnapshot priorSS = savedResults.get(savedResults.size() - 2);
				
				for (JvmClassInfo classInfo : curClasses) {
					ClassHistoryInfo curVals = curSS.getClassInfo(classInfo.getName());
					
					if (curVals != null) {
						curVals.computeChanges(priorSS.getClassInfo(classInfo.getName()));
					}
				}
			} 
			
			
			// Create the list of classes that we will display in the table
			sortedClasses = new ArrayList<ClassHistoryComparer>(curClasses.size());
			
			for (int i=0; i < curClasses.size(); i++) {
				sortedClasses.add(new ClassHistoryComparer(curClasses.get(i)));
			}
	
			// The list only grows, so widths set earlier survive. New slots are null and read back
			// as 0.
			if (colWidths.size() < numCols) {
				colWidths.setSize(numCols);
			}
			
			// Must run after sortedClasses is built: it sorts the classes and then notifies
			// listeners.
			applyFilters();
		}
	}


	/**
	 * Sets the row header model that provides the label for the rows.
	 * 
	 * @param rowHeaderModel
	 */
	public void setRowHeaderModel(HistoryRowHeaderModel rowHeaderModel) {
		this.rowHeaderModel = rowHeaderModel;
	}
	
	
	@Override
	public int getRowCount() {
		return numRows;
	}

	@Override
	public int getColumnCount() {
		return numCols;
	}
	
	@Override
	public String getColumnName(int column) {
		if (savedResults == null || column >= savedResults.size()) {
			return "";
		} else {
            SavedSnapshot ss = savedResults.get(column);
            return dateFormat.format(new Date(ss.getSnapshotTime()));
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return ClassHistoryInfo.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Out-of-range rows and columns and the separator row yield an empty string.
		if (rowIndex >= getRowCount() || columnIndex >= getColumnCount() || rowIndex == (CLASS_START_ROW-1)) {
			return "";
		} else {
            SavedSnapshot ss = savedResults.get(columnIndex);
            			
			if (ss == null) {
				return "";
			}
			
			switch(rowIndex) {
				case TOTAL_HEAP_SIZE_ROW: return ss.getTotalHeapSize();
				case FREE_HEAP_SIZE_ROW: return ss.getFreeHeapSize();
				case TOTAL_INSTANCES_ROW: return ss.getTotalInstanceCount();
				case TOTAL_HEAP_REFS_ROW: return ss.getTotalHeapRefs();
				case TOTAL_THREADS_ROW: return ss.getTotalThreads();
				case TOTAL_CLASSES_ROW: return ss.getTotalClasses();
				default:
					JvmClassInfo classInfo = getClassInfo(rowIndex);
					// Class rows yield a ClassHistoryInfo, which the renderer reads for its value
					// and change.
					return (classInfo == null) ? "" : ss.getClassInfo(classInfo.getName());
			}
		}
	}

	public Object getRowHeader(int rowIndex) {
		if (rowIndex >= getRowCount() || rowIndex == (CLASS_START_ROW-1)) {
			return "";
		}
		
		switch(rowIndex) {
			case TOTAL_HEAP_SIZE_ROW: return "Total Heap Size (bytes)"; 
			case FREE_HEAP_SIZE_ROW: return "Free Heap Size (bytes)";
			case TOTAL_INSTANCES_ROW: return "Total Heap Objects";
			case TOTAL_HEAP_REFS_ROW: return "Total Heap References";
			case TOTAL_THREADS_ROW: return "Total Threads";
			case TOTAL_CLASSES_ROW: return "Total Classes";
			default:
				JvmClassInfo classInfo = getClassInfo(rowIndex);
				return (classInfo == null) ? "" : ("Class: " + classInfo.getName());
		}

	}
	
	
	/**
	 * Returns the width of the column so the table can properly redisplay the table.
	 * 
	 *  @param colIndex  The index of the column whose width is being retrieved.
	 *  @return The width of the given column index.
	 */
	public int getColumnWidth(int colIndex) {
		if (colIndex < 0 || colIndex >= numCols || colWidths.get(colIndex) == null) {
			return 0; 
		} else {
			return colWidths.get(colIndex);
		}
	}
	
	
	/**
	 * Sets the width of the given column so that it can be retrieved later by the table
	 * to set the actual table column width.
	 * 
	 *  @param colIndex  The index of the column whose width is changing.
	 *  @param colWidth  The new width of the given column index
	 */
	public void setColumnWidth(int colIndex, int colWidth) {
		// Vector.set throws ArrayIndexOutOfBoundsException for an index beyond the columns sized
		// by setResults.
		colWidths.set(colIndex, colWidth);
	}


	/**
	 * Returns the first row number where information about classes is displayed instead of overall summary
	 * values.
	 * 
	 * @return The first row number where class information is displayed
	 */
	public int getClassBaseRow() {
		return CLASS_START_ROW;
	}


	/**
	 * Returns the class displayed on the currently selected row of the table.
	 * 
	 * @return The JvmClassInfo at the current selected row, or null if there isn't one.
	 */
	public JvmClassInfo getSelectedClass() {
		// setTable must have been called first.
		return getClassInfo(table.convertRowIndexToModel(table.getSelectedRow()));
	}


	/**
	 *  Returns the class being displayed on a given row
	 * 
	 * @param rowIndex  The index of the row where a class is being displayed
	 * @return The class being displayed on the given row, or null if a class row isn't
	 * 	being displayed on that row.
	 */
	public JvmClassInfo getClassInfo(int rowIndex) {
		if (rowIndex < CLASS_START_ROW || rowIndex >= getRowCount() || rowIndex == (CLASS_START_ROW-1)) {
			return null;
		} else {
			return sortedClasses.get(rowIndex - CLASS_START_ROW).classInfo;
		}
	}
	
	
	/**
	 * Clears the history table
	 */
	public void clear() {
		// Fires no event; the caller must notify the table.
		sortedClasses = null;
		savedResults = null;
		runtime = null;
		snapshot = null;
		numCols = 0;
		numRows = 0;
		colWidths.clear();
	}
	
	
	@Override
	public void fireTableStructureChanged() {
		// Keeps the row header table in step with this table's rows.
		super.fireTableStructureChanged();
		
		if (rowHeaderModel != null) {
			rowHeaderModel.fireTableStructureChanged();
		}
	}


	/**
	 * Sorts all the class history results based on the current sort order and the value type
	 * being used.
	 */
	protected void sortHistory() {
		// Collections.sort is stable, so tied classes keep their curClasses order.
		Collections.sort(sortedClasses, new Comparator<ClassHistoryComparer>() {
			public int compare(ClassHistoryComparer o1, ClassHistoryComparer o2) {
				return o1.compareTo(o2);
			}
		
		});
	}


	/**
	 * Re-sorts the class history results based on the current values and notifies listeners
	 * that the table structure has changed.
	 */
	public void applyFilters() {
		sortHistory();

		fireTableStructureChanged();
	}

}
