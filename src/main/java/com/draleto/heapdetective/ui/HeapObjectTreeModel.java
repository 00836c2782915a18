package com.draleto.heapdetective.ui;

import com.draleto.heapdetective.jvm.JvmArrayHeapObjectInfo;
import com.draleto.heapdetective.jvm.JvmClassInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class HeapObjectTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 6709454995726774144L;
	
	protected DefaultMutableTreeNode rootNode;

	public HeapObjectTreeModel(String rootLabel) {
		super(new DefaultMutableTreeNode(rootLabel));
		rootNode = (DefaultMutableTreeNode)root;
	}


	/**
	 * Adds the results to the results tree.
	 * 
	 * @param results  The list of objects to add to the results tree
	 * @param classFilter  Optional class or class name regexp if the results should be filtered
	 * @param count  The max number of object to include in the tree.
	 */
	public void setResults(ArrayList<JvmObjectInfo> results, Object classFilter, int count) {
		if (results == null) {
			clear();
		} else {
			setNodeChildResults(rootNode, results, classFilter, count);
		}
	}

	/**
	 * Returns the HeapObjectTreeNode for the given path or
	 * null if the path is null or the last path component in the
	 * path isn't an HeapObjectTreeNode.
	 * 
	 * @param path  The tree path of the desired node 
	 * @return The HeapObjectTreeNode for the given path or null if there is none.
	 */
	public HeapObjectTreeNode getNode(TreePath path) {
		if (path == null) {
			return null;
		}
		Object node = path.getLastPathComponent();
		return (node instanceof HeapObjectTreeNode) ? (HeapObjectTreeNode)node : null;
	}
	
	/**
	 * Returns the user object associated with the given heap object tree node.
	 * 
	 * @param node  The node to retrieve the user object from.
	 * @return The user object associated with the node.
	 */
	public Object getNodeObject(HeapObjectTreeNode node) {
		return (node == null) ? null : node.getUserObject();
	}

	/**
	 * Returns the user object associated with the node represented by the given tree 
	 * path.  This is the same as calling
	 * <b>getNodeObject(</b><code>(</code><font color="blue">HeapObjectTreeNode</font><code>)</code><b>getNode(</b><i>path</i><b>)</b><i>)</i>
	 * 
	 * @param path  The tree path of the node from which the user object is desired.
	 * @return The user object associated with the node as specified by the path
	 * or null if the path is null or the path doesn't represent a
	 * valid node.
	 */
	public Object getNodeObject(TreePath path) {
		return getNodeObject(getNode(path));
	}
	
	
	/**
	 * Expands the given node into a subtree showing its reference tree if its
	 * object is a JvmObjectInfo, or as a range of array elements if the node
	 * represents an array.
	 * 
	 * @param path  The tree path of the node to expand
	 */
	public void expand(TreePath path) {
		expand(getNode(path));
	}

	/**
	 * Expands the given node into a subtree showing its reference tree if its
	 * object is a JvmObjectInfo, or as a range of array elements if the node
	 * represents an array.
	 * 
	 * @param node  The node to expand
	 */
	public void expand(HeapObjectTreeNode node) {
		// Node must be non-null. Existing children are dropped first, so expanding again rebuilds
		// the subtree instead of appending duplicates.
		node.removeAllChildren();
				
		JvmObjectInfo objInfo = null;
		JvmArrayHeapObjectInfo arrayObj = null;
		ArrayElementRange elmtRange = null;
		Object nodeObj = node.getUserObject();
		int rangeLen = 0;
		int start = 0;			
		int end = 0;			
		
		if (nodeObj instanceof ArrayElementRange) {
			elmtRange = (ArrayElementRange)nodeObj;
			// Chunk size is a power of ten, two orders below the range length, e.g. 5000 elements
			// gives 100, 1000 gives 10, 100 or fewer gives 1 or less, which lists the elements
			// individually.
			rangeLen = (int)Math.pow(10, Math.ceil(Math.log10(elmtRange.getLength()) - 2));
			objInfo = arrayObj = elmtRange.getArrayObj();
			start = elmtRange.getStart();
			end = elmtRange.getEnd();				
		} else {
			if (nodeObj instanceof JvmObjectInfo) {
				objInfo = (JvmObjectInfo)nodeObj;
			} else if (nodeObj instanceof JvmHeapReferenceInfo) {
				objInfo = ((JvmHeapReferenceInfo)nodeObj).getReferee();
			}
			if (objInfo instanceof JvmArrayHeapObjectInfo) {
				arrayObj = (JvmArrayHeapObjectInfo)objInfo; 
				// rangeLen stays 0 unless the array has more than 100 referees, so a long but
				// sparse array falls through to the element-by-element listing below.
				if (objInfo.getRefereesCount() > 100) {
					rangeLen = (int)Math.pow(10, Math.ceil(Math.log10(arrayObj.getLength()) - 2));
				}
				start = 0;
				end = arrayObj.getLength() - 1;
			}
		}
		
		if (objInfo != null) {
			// A range node always takes this branch; a whole array does only when it is longer
			// than 100 elements.
			if ((elmtRange != null) || ((arrayObj != null) && (arrayObj.getLength() > 100))) {
				if (rangeLen >= 10) {
					// Each child covers rangeLen indices and the last one is clipped to end, e.g.
					// 0..4999 by 100 gives 0-99 up to 4900-4999.
					for (int i=start;i <= end; i += rangeLen) {
						int curEnd = Math.min(i + rangeLen - 1, end);
						// Chunks lying wholly outside the filled index span are not added.
						if (curEnd >= arrayObj.getMinFilledIndex() && i <= arrayObj.getMaxFilledIndex()) {
							node.add(new HeapObjectTreeNode(new ArrayElementRange(arrayObj, i, curEnd)));
						}
					}
				} else {
					for (int i=start;i <= end; i++) {
						JvmHeapReferenceInfo elmtRef = arrayObj.getElement(i);
						// Null array slots get no node.
						if (elmtRef != null) {
							node.add(new HeapObjectTreeNode(elmtRef));
						}
					}
				}
			} else {
				ArrayList<JvmHeapReferenceInfo> referees = objInfo.getReferees();
				if (referees != null) {
					for (int i=0;i < referees.size(); i++) {
						node.add(new HeapObjectTreeNode(referees.get(i)));
					}
				}
			}
			nodeStructureChanged(node);
		}
	}

	/**
	 * A JvmClassInfo filter matches by identity. Any other filter's toString() is a regex that
	 * must match the whole class name, and an invalid one throws PatternSyntaxException. An empty
	 * string means no filter.
	 */
	protected void setNodeChildResults(DefaultMutableTreeNode node, ArrayList<JvmObjectInfo> results, Object classFilter, int count) {
		JvmClassInfo filterClass = null;
		Pattern pattern = null;
		
		if (classFilter != null) {
			if (classFilter instanceof JvmClassInfo) {
				filterClass = (JvmClassInfo)classFilter;
			} else if (classFilter.toString().length() > 0){
				pattern = Pattern.compile(classFilter.toString());
			}
		} 
		
		
		// A count of zero, a negative count or one above the list size means all results.
		if (count <= 0 || count > results.size()) {
			count = results.size();
		}
		
		node.removeAllChildren();
		
		int numNodes = 0;
		
		for (int i=0; i < results.size() && node.getChildCount() < count; i++) {
			JvmObjectInfo obj = results.get(i); 
			JvmClassInfo classInfo = obj.getClassInfo();
			
			if (filterClass != null) {
				if (filterClass != classInfo) {
					continue;
				}
			} else if (pattern != null) {
				Matcher m = pattern.matcher(classInfo.getName());
				if (!m.matches()) {
					continue;
				}
			}
			
			node.add(new HeapObjectTreeNode(obj));
			numNodes++;
		}
		
		// The root label shows how many objects passed the filter, e.g. "Heap Objects (42)".
		if (node == rootNode) {
			node.setUserObject(new StringBuilder("Heap Objects (").append(numNodes).append(")").toString());
		}
		nodeStructureChanged(node);
	}


	/**
	 * Makes the default isLeaf use getAllowsChildren rather than the child count, so nodes with no
	 * children yet still show as expandable.
	 */
	@Override
	public boolean asksAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only an object with zero referees is a leaf. References and array ranges always offer
		// expansion.
		if (!(node instanceof HeapObjectTreeNode)) {
			return super.isLeaf(node);
		}
		
		Object treeObj = ((HeapObjectTreeNode)node).getUserObject();
		
		if (treeObj instanceof JvmObjectInfo) {
			if (((JvmObjectInfo)treeObj).getRefereesCount() == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Remove all the nodes from the results tree.
	 */
	public void clear() {
		rootNode.removeAllChildren();
		nodeStructureChanged(rootNode);
	}
}
