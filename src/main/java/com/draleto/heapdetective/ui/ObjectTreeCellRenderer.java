/*
 * Renders heap object tree nodes with a size suffix. The default Swing renderer sets up the label
 * first. When the tree uses a HeapObjectTreeModel and the cell is a HeapObjectTreeNode, the node
 * is resolved to object info, either directly or through a reference's referee. The text is then
 * rewritten as HTML showing the retained size, or the shallow size when retained is unknown. One
 * number formatter is shared by all calls.
 */
package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

public class ObjectTreeCellRenderer extends DefaultTreeCellRenderer {
  private static final long serialVersionUID = 1858471140843254824L;
  /**
   * With grouping on, a size like 1234567 prints as "1,234,567" under an English locale.
   */
  private NumberFormat valFmt = NumberFormat.getIntegerInstance();

  public ObjectTreeCellRenderer() {
    valFmt.setGroupingUsed(true);
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Calling super first sets the default text, icon and selection colours; setText below
    // replaces only the text.
    JLabel cmp = (JLabel) super.getTreeCellRendererComponent(tree, value, sel,
        expanded, leaf, row, hasFocus);
    TreeModel mdl = tree.getModel();
    if (mdl instanceof HeapObjectTreeModel
        && (value instanceof HeapObjectTreeNode)) {
      HeapObjectTreeModel objTreeModel = (HeapObjectTreeModel) mdl;
      Object nodeObj = objTreeModel.getNodeObject((HeapObjectTreeNode) value);
      JvmObjectInfo objInfo = null;
      if (nodeObj instanceof JvmObjectInfo) {
        objInfo = (JvmObjectInfo) nodeObj;
      } else if (nodeObj instanceof JvmHeapReferenceInfo) {
        objInfo = ((JvmHeapReferenceInfo) nodeObj).getReferee();
      }
      if (objInfo != null) {
        // fall back to the shallow size when no retained size is known
        long size = objInfo.getRetainedSize();
        if (size < 0) {
          size = objInfo.getSize();
        }
        // Gives labels such as "node  (1,024 bytes)", with the size drawn in a smaller font.
        setText(new StringBuilder("<html>").append(value)
            .append("  <font size=-2>(").append(valFmt.format(size))
            .append(" bytes)</font></html>").toString());
      }
    }
    // The label keeps its default text when the model or node type differ or no object info
    // resolves.
    return cmp;
  }
}
