/*
 * Builds a Swing tree showing what holds references to one heap object. Under the root there is
 * one node per distinct referrer, and all references with a null referrer are grouped under a
 * single "Heap Roots" node. Each referrer node gets one child per reference, labelled with its
 * kind, whose leaves give the field name, the array index, or the thread, method and variable. The
 * objNodes list maps referrers to their tree nodes during a build and is cleared together with the
 * tree on each rebuild or clear.
 */
package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.jvm.JvmArrayElmtHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmFieldHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmLocalHeapRefInfo;
import com.draleto.heapdetective.jvm.JvmMethodInfo;
import com.draleto.heapdetective.jvm.JvmMethodLocalVarInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;
import com.draleto.heapdetective.jvm.JvmThreadInfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class HeapObjRefTreeModel extends DefaultTreeModel {
	private static final long serialVersionUID = -3308783415135585354L;
	
	protected DefaultMutableTreeNode rootNode;
	protected ArrayList<RefNodeObject> objNodes;
	
	public HeapObjRefTreeModel(String rootLabel) {
		super(new DefaultMutableTreeNode(rootLabel));
		this.rootNode = (DefaultMutableTreeNode) root;
		this.objNodes = new ArrayList<RefNodeObject>();
	}
	
	public void setObject(JvmObjectInfo obj) {
		if (obj == null) {
			clear();
		} else {
			// An object that nobody refers to has no list, and gets an empty tree
			buildTree(rootNode, (obj.getReferrers() == null) ? new ArrayList<JvmHeapReferenceInfo>() : obj.getReferrers());
		}
	}

	/**
	 * Rebuilds the given node's children from scratch, then fires one structure change for that
	 * subtree so listening views refresh once.
	 */
	protected void buildTree(DefaultMutableTreeNode node, Collection<JvmHeapReferenceInfo> heapRefs) {
		node.removeAllChildren();
		objNodes.clear();
		
		for (JvmHeapReferenceInfo refInfo : heapRefs) {
			Object heapObj = refInfo.getReferrer();
			if (heapObj == null) {
				heapObj = "Heap Roots";
			}
			
			DefaultMutableTreeNode objNode = null;
			// Linear search for an existing node for the same referrer. RefNodeObject.equals
			// compares its wrapped object with the raw referrer, so two references from one object
			// end up under one node.
			for (int n=0 ;n<objNodes.size(); n++ ) {
				if (objNodes.get(n).equals(heapObj)) {
					objNode = objNodes.get(n).node;
					break;
				}
			}
			
			if (objNode == null) {
				RefNodeObject objNodeInfo = new RefNodeObject(heapObj);
				objNodes.add(objNodeInfo);
				
				objNode = new DefaultMutableTreeNode(objNodeInfo);
				objNodeInfo.node = objNode;
				node.add(objNode);
			}
			
			DefaultMutableTreeNode refNode = new DefaultMutableTreeNode(refInfo.getKind());
			objNode.add(refNode);
			JvmMethodInfo mthdInfo;
			JvmThreadInfo threadInfo;

			// Kinds without a case here get only their kind node, with no detail leaves.
			switch(refInfo.getKind()) {
				case FIELD:
				case STATIC_FIELD:
					refNode.add(new DefaultMutableTreeNode("Field: " + ((JvmFieldHeapRefInfo)refInfo).getFieldName()));
					break;
				case ARRAY_ELEMENT:
					refNode.add(new DefaultMutableTreeNode("Index: " + ((JvmArrayElmtHeapRefInfo)refInfo).getIndex()));
					break;
				case STACK_LOCAL:
				case JNI_LOCAL:
					threadInfo = ((JvmLocalHeapRefInfo)refInfo).getThreadInfo();
					mthdInfo = ((JvmLocalHeapRefInfo)refInfo).getMethodInfo();
					refNode.add(new DefaultMutableTreeNode("Thread: " + threadInfo.getName() + " (TID: " + threadInfo.getJvmId() + ")"));
					// The thread leaf is always added here. The method leaf needs a known method,
					// and the variable leaf also needs a variable known for the slot.
					if (mthdInfo != null) {
						refNode.add(new DefaultMutableTreeNode("Method: " + mthdInfo));
						JvmMethodLocalVarInfo lvarInfo = mthdInfo.getLocalVar(((JvmLocalHeapRefInfo)refInfo).getSlot());
						if (lvarInfo != null) {
							refNode.add(new DefaultMutableTreeNode("Variable: " + lvarInfo));
						}
					}
					break;
				case THREAD:
					// For a THREAD reference the referee itself is the thread, so its name and id
					// come from there.
					threadInfo = (JvmThreadInfo) refInfo.getReferee();
					refNode.add(new DefaultMutableTreeNode("Thread: " + threadInfo.getName() + " (TID: " + threadInfo.getJvmId() + ")"));
					break;
			}
		}
		nodeStructureChanged(node);
	}
	
	public void clear() {
		rootNode.removeAllChildren();
		objNodes.clear();
		nodeStructureChanged(rootNode);
	}

	/**
	 * Wraps a referrer as the user object of its tree node and keeps a link to that node, so later
	 * references from the same referrer can be attached to it.
	 */
	protected class RefNodeObject {
		public Object objInfo;
		public DefaultMutableTreeNode node;
		
		RefNodeObject(Object obj) {
			this.objInfo = obj;
		}
		
		public int hashCode() {
			return objInfo.hashCode();
		}
		
		public boolean equals(Object obj) {
			return objInfo.equals(obj);
		}
		
		public String toString() {
			if (objInfo instanceof JvmObjectInfo) {
				// Objects are labelled by their class, "null" when it is unknown.
				return String.valueOf(((JvmObjectInfo)objInfo).getClassInfo());
			}
			return objInfo.toString();
		}
	}
}
