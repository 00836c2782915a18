/*
 * Fills a two-column Item/Value table describing one heap object, or the reference that leads to
 * it. setObject works in two passes: it first counts the rows that apply, then allocates tblData
 * at that size and fills it. Any row added to one pass must be added to the other under the same
 * condition, or the fill runs past the array or leaves null rows. Object statistics reported as -1
 * are left out, and the reference rows depend on the reference kind. The JTable passed to setTable
 * must be set before setObject, which resizes its columns after every update.
 */
package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.jvm.JvmArrayElmtHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmArrayHeapObjectInfo;
import com.draleto.heapdetective.jvm.JvmClassInfo;
import com.draleto.heapdetective.jvm.JvmFieldHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmFieldInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmLocalHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;
import com.draleto.heapdetective.jvm.JvmThreadInfo;

import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class HeapObjectTableModel extends AbstractTableModel {
	private static final long serialVersionUID = -3678608097499236037L;

	protected JTable table;
	protected int rowCount;
	protected String[][] tblData;
	protected boolean isArray;
	/**
	 * Integer format with grouping, so a size of 1234567 shows as 1,234,567 in an English locale.
	 */
	private NumberFormat valFmt;
	
	public HeapObjectTableModel() {
		valFmt = NumberFormat.getIntegerInstance();
		valFmt.setGroupingUsed(true);		
	}
	
	public void setTable(JTable table) {
		this.table = table;
	}
	
	public void setObject(Object result) {
		// An ArrayElementRange has no details of its own and leaves the table empty, just as null
		// does.
		if(result == null || result instanceof ArrayElementRange) {
			clear();
			
			table.getColumnModel().getColumn(0).setPreferredWidth((int) (0.33 * table.getWidth()));
			table.getColumnModel().getColumn(1).setPreferredWidth((int) (0.67 * table.getWidth()));
			return;
		}
		
		// A reference shows the referee's details, followed by rows describing the reference
		// itself.
		JvmObjectInfo objInfo = null;
		JvmHeapReferenceInfo refInfo = null;
		
		if (result instanceof JvmObjectInfo) {
			objInfo = (JvmObjectInfo) result;
		} else if (result instanceof JvmHeapReferenceInfo) {
			refInfo = (JvmHeapReferenceInfo) result;
			objInfo = refInfo.getReferee();
		}
		
		// Example: a plain object with a known size and retained size, reached through a FIELD
		// reference, gets 1 + 1 + 1 + 2 = 5 rows.
		rowCount = 1;		// for type
		
		if (objInfo instanceof JvmThreadInfo) {
			rowCount += 2; 	// Name, ID
		}
		
		isArray = (objInfo instanceof JvmArrayHeapObjectInfo);
		if (isArray) {
			rowCount += 1;	// for array length;
		}
		
		if (objInfo.getSize() != -1) {
			rowCount += 1; 	// size
		}
		
		if (objInfo.getRetainedSize() != -1) {
			rowCount += 1;	// retained size
		}
		
		if (objInfo.getTotalSize() != -1) {
			rowCount += 1;	// total size
		}
		
		if (objInfo.getRefereesCount() != -1) {
			rowCount += 1;	// referee count
		}
		
		if (objInfo.getReferrersCount() != -1) {
			rowCount += 1;	// referrer count
		}
		
		// THREAD references add no rows here, and none are filled below, so the two passes stay
		// equal.
		if (refInfo != null) {
			switch(refInfo.getKind()) {
				case FIELD: rowCount += 2; 	// field name, defining class name
					break;
				case ARRAY_ELEMENT : rowCount += 1;	// index
					break;
				case STATIC_FIELD : rowCount += 1; // field name
					break;
				case STACK_LOCAL : rowCount += 2; // Method and Local variable
					break;
				case JNI_LOCAL : rowCount += 1; // Method
					break;
			}
		}
				
		tblData = new String[rowCount][2];
		int row=0;
		
		tblData[row][0] = "Type";
		if (objInfo instanceof JvmClassInfo) {
			tblData[row][1] = "Class Reference";
		} else if (objInfo instanceof JvmThreadInfo) {
			tblData[row][1] = "Thread Reference";
		} else {
			tblData[row][1] = "Object Instance";
		}
		row++;

		if (objInfo instanceof JvmThreadInfo) {
			JvmThreadInfo threadInfo = (JvmThreadInfo) objInfo;
			tblData[row][0] = "Thread Name";
			tblData[row][1] = threadInfo.getName();
			row++;

			tblData[row][0] = "Thread ID";
			tblData[row][1] = String.valueOf(threadInfo.getJvmId());
			row++;
		}
		
		if (isArray) {
			tblData[row][0] = "Array Length";
			tblData[row][1] =  valFmt.format(((JvmArrayHeapObjectInfo)objInfo).getLength());
			row++;
		}
		
		if (objInfo.getSize() != -1) {		
			tblData[row][0] = "Size";
			tblData[row][1] =  valFmt.format(objInfo.getSize()) + " bytes";
			row++;
		}
		
		if (objInfo.getRetainedSize() != -1) {		
			tblData[row][0] = "Retained Size";
			tblData[row][1] =  valFmt.format(objInfo.getRetainedSize()) + " bytes";
			row++;
		}
		
		if (objInfo.getTotalSize() != -1) {		
			tblData[row][0] = "Total Size";
			tblData[row][1] =  valFmt.format(objInfo.getTotalSize()) + " bytes";
			row++;
		}

		// Referrer and referee rows are filled in the opposite order from their counting above.
		// The total still matches because both are counted under the same conditions.
		if (objInfo.getReferrersCount() != -1) {
			tblData[row][0] = "References To";
			tblData[row][1] = valFmt.format(objInfo.getReferrersCount());
			row++;
		}
		
		if (objInfo.getRefereesCount() != -1) {
			tblData[row][0] = "Objects Referred To";
			tblData[row][1] = valFmt.format(objInfo.getRefereesCount());
			row++;
		}
		
		if (refInfo != null) {
			JvmFieldInfo fieldInfo = null;
			switch(refInfo.getKind()) {
				case FIELD: 
					fieldInfo = ((JvmFieldHeapRefInfo)refInfo).getFieldInfo();
					
					tblData[row][0] = "Field Name";
					tblData[row][1] =  fieldInfo.getName();
					row++;

					tblData[row][0] = "Defined in";
					tblData[row][1] =  fieldInfo.getDefiningClass();
					row++;
					
					break;
				case ARRAY_ELEMENT :
					tblData[row][0] = "Array Element Index"; 
					tblData[row][1] = String.valueOf(((JvmArrayElmtHeapRefInfo)refInfo).getIndex()); 
					row++;
					break;
				case STATIC_FIELD:
					tblData[row][0] = "Field Name";
					tblData[row][1] =  ((JvmFieldHeapRefInfo)refInfo).getFieldName();
					row++;
					break;
				case STACK_LOCAL:
					tblData[row][0] = "Method Name";
					tblData[row][1] =  ((JvmLocalHeapRefInfo)refInfo).getMethodName();
					row++;
					
					tblData[row][0] = "Local Variable Name";
					tblData[row][1] =  ((JvmLocalHeapRefInfo)refInfo).getLocalVarName();
					row++;
					break;
				case JNI_LOCAL:
					tblData[row][0] = "Method Name";
					tblData[row][1] =  ((JvmLocalHeapRefInfo)refInfo).getMethodName();
					row++;
					break;
			}
		}

		// Widths are set after the structure change because that event can make the JTable rebuild
		// its columns and lose earlier widths. The split gives a third to item names and two
		// thirds to values.
		fireTableStructureChanged();
		
		table.getColumnModel().getColumn(0).setPreferredWidth((int) (0.33 * table.getWidth()));
		table.getColumnModel().getColumn(1).setPreferredWidth((int) (0.67 * table.getWidth()));
	}
	
	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}
	
	@Override
	public String getColumnName(int column) {
		return (column == 0) ? "Item" : "Value";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// When tblData is null, rowCount is 0, so the table asks for no cells.
		return (tblData != null) ? tblData[rowIndex][columnIndex] : "";
	}
	
	/**
	 * Resets the row count along with the data, so getRowCount and getValueAt stay consistent.
	 */
	public void clear() {
		rowCount = 0;
		tblData = null;
		isArray = false;
		fireTableStructureChanged();
	}
}
