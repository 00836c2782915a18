package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A special tree node to put into the heap object tree in the HeapDetectiveUI window.
 * This just overrides the toString() method to provide an appropriate label for the
 * node.
 *
 */
public class HeapObjectTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = -8622883768490567900L;

	public HeapObjectTreeNode() {
		super();
	}

	public HeapObjectTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}


	public HeapObjectTreeNode(Object userObject) {
		super(userObject);
	}


	@Override
	public String toString() {
		Object nodeObj = getUserObject();
		
		// References supply their own label. Any other user object falls back to the default node
		// text.
		if (nodeObj instanceof JvmHeapReferenceInfo) {				
			return nodeObj.toString();
		} else if (nodeObj instanceof JvmObjectInfo) {
			JvmObjectInfo objInfo = (JvmObjectInfo)nodeObj;				
			// An object shows its class followed by its tag in hex, e.g. tag 255 shows as "ff".
			return objInfo.getClassInfo() + " (" + Long.toString(objInfo.getTag(), 16) + ")";
		} else {
			return super.toString();
		}
	}
}
