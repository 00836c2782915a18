package com.draleto.heapdetective.client;

import com.draleto.heapdetective.jvm.JvmHeapObjectInfo;
import com.draleto.heapdetective.jvm.JvmHeapReferenceInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Performs the Lengauer-Tarjan dominator algorithm over the heap objects
 * of a snapshot.
 *
 */
public class Dominators {

	/**
	 * All arrays are indexed 1..rootIndex. Index 0 is unused and means "none" in ancestor, semi
	 * and dom.
	 */
	protected JvmObjectInfo[] nodes;	// List of nodes, for index->tag
	protected BitSet[] succ;	// Successors to node v
	protected BitSet[] pred;	// Predecessors to node v
	protected BitSet[] bucket;	// Bucket of nodes with semidominator v
	protected int[] parent;		// dfsparent
	protected int[] ancestor;	// dfsancestor
	protected int[] vertex;		// vertex
	protected int[] label;		// dflabel
	protected int[] semi;		// semidominator (dfnumber)
	protected int[] dom;		// immediate dominator

	protected int rootIndex;	// Not necessarily 1
	protected int nodeIndex;	// For counting nodes during dfs
	
	protected AgentSnapshotResult snapshot;
	
	protected long baseObjTag;
	
	/**
	 * 0th index is unused.
	 *
	 * @param snapshot
	 * @param baseTag
	 */
	public Dominators(AgentSnapshotResult snapshot, long baseTag) {
		this.snapshot = snapshot;
		this.baseObjTag = baseTag;
		
		Collection<JvmObjectInfo> heapObjs = snapshot.getHeapObjects();
		// The artificial root sits after all objects. Example: 5 heap objects take indices 1..5,
		// rootIndex is 6, and the arrays have length 7.
		rootIndex = heapObjs.size() + 1;
		
		JvmObjectInfo heapObj;
		Iterator<JvmObjectInfo> objIter;

		int listSize = rootIndex + 1;

		// Create and initialize the object parts
		this.nodes = new JvmObjectInfo[listSize];
		this.succ = new BitSet[listSize];
		this.pred = new BitSet[listSize];
		this.bucket = new BitSet[listSize];
		this.parent = new int[listSize];
		this.ancestor = new int[listSize];
		this.vertex = new int[listSize];
		this.label = new int[listSize];
		this.semi = new int[listSize];
		this.dom = new int[listSize];

		int index, nodeIndex;
		ArrayList<JvmHeapReferenceInfo> referees;
		JvmHeapReferenceInfo ref;
		JvmObjectInfo obj;
		
		// Create an artificial node that has all roots as its children.
		// Use bit index 0 as a dummy.
		BitSet rootSucc = new BitSet(listSize);
	    // rootSucc is filled while the heap objects are scanned below.
	    this.succ[rootIndex] = rootSucc;
	    this.pred[rootIndex] = new BitSet(listSize);
	    this.bucket[rootIndex] = new BitSet(listSize);
		
		BitSet nodeSucc;

		// Create a BitSet for all the top level heap objects
		for (objIter = heapObjs.iterator(); objIter.hasNext();) {
			heapObj = objIter.next();
			
			// Get the index number for this entry
			nodeIndex = getObjectIndex(heapObj.getTag());
			
			nodeSucc = new BitSet(listSize);
			
			// Every heap root is a child of the artificial root.
			if (heapObj.isHeapRoot())
				rootSucc.set(nodeIndex);
			
			// Link in all the referees; an object that refers to nothing has no list
			referees = (heapObj.getReferees() == null) ? new ArrayList<JvmHeapReferenceInfo>() : heapObj.getReferees();
			for (Iterator<JvmHeapReferenceInfo> refIter = referees.iterator(); refIter.hasNext();) {
				ref = refIter.next();
				
				obj = ref.getReferee();
				if (obj != null) {  // Skip null references
					index = getObjectIndex(obj.getTag());
					nodeSucc.set(index);
				}
			}
			
			// Add it to the node list
			this.nodes[nodeIndex] = heapObj;
			this.succ[nodeIndex] = nodeSucc;
			this.pred[nodeIndex] = new BitSet(listSize);
			this.bucket[nodeIndex] = new BitSet(listSize);
		}
	}
	
	/**
	 * Perform the Lengauer-Tarjan dominator algorithm on the list of nodes.
	 */
	public void generate() {
		int w, v, u, i;
		
		BitSet bs;

		// Step 1 (begin by doing dfs from the artificial root node)
		this.nodeIndex = 0;
		// semi 0 means unvisited. Once visited, semi holds the dfs number and vertex maps the
		// number back to a node.
		this.depthFirstSearch(this.rootIndex);
		
		// Steps 2 and 3 (reverse of vertex count); objects that no root reaches have no number
		for (i = this.nodeIndex; i >= 2; i--) {
			w = this.vertex[i];

			// Step 2 (compute semidominators), looping through the
			// "set bits" or predecessor nodes (starting at first node)
			bs = this.pred[w];
			for (v = bs.nextSetBit(0); v >= 0; v = bs.nextSetBit(v + 1)) {
				u = eval(v);
				if (this.semi[u] < this.semi[w])
					this.semi[w] = this.semi[u];
			}
			
			// w waits in the bucket of its semidominator until that node is processed as a parent.
			this.bucket[this.vertex[this.semi[w]]].set(w);
			
			this.link(this.parent[w], w);
			
			// Step 3 (implicitly define the immediate dominator)
			bs = this.bucket[this.parent[w]];
			for (v = bs.nextSetBit(0); v >= 0; v = bs.nextSetBit(v + 1)) {
				// Clearing during the scan is fine, because nextSetBit(v + 1) never revisits v.
				this.bucket[this.parent[w]].clear(v);
				u = this.eval(v);
				// When u has a smaller semidominator, dom[v] holds u for now and is resolved in
				// step 4.
				this.dom[v] = this.semi[u] < this.semi[v]?
						u: this.parent[w];
			}
		}
		
		// Step 4 (explicitly define the immediate dominator)
		for (i = 2; i <= this.nodeIndex; i++) {
			w = this.vertex[i];
			// Ascending dfs order makes dom[dom[w]] final before it is read.
			if (this.dom[w] != this.vertex[this.semi[w]])
				this.dom[w] = this.dom[this.dom[w]];
		}
		
		// The artificial root has no dominator; 0 means none.
		this.dom[this.rootIndex] = 0;
	}
	
	/**
	 * Perform depth first search on a node.
	 * v refers to index nodes. An explicit stack takes the place of recursion, so a long chain of
	 * objects can't overflow the thread's stack; next[v] is where the scan of v's successors goes on.
	 */
	protected void depthFirstSearch(int v) {
		int[] stack = new int[this.semi.length];
		int[] next = new int[this.semi.length];
		int top = 0;
		stack[0] = v;
		while (top >= 0) {
			v = stack[top];
			if (this.semi[v] == 0) {
				// Process the node
				this.semi[v] = ++this.nodeIndex;
				
				this.vertex[this.nodeIndex] = v;
				this.label[v] = v;
				this.ancestor[v] = 0;
			}

			// Go on through successor neighbors; a node whose successors are all seen is done
			int w = this.succ[v].nextSetBit(next[v]);
			if (w < 0) {
				top--;
				continue;
			}
			next[v] = w + 1;
			if (this.semi[w] == 0) {
				this.parent[w] = v;
				stack[++top] = w;
			}
			
			// Set for every edge, tree or not.
			this.pred[w].set(v);
		}
	}
	
	/**
	 * Compress the ancestor path of an index value.
	 *
	 * @param v
	 */
	protected void compress(int v) {
		// Compresses only when v's ancestor itself has an ancestor. An ancestor of 0 marks the top
		// of a linked tree.
		if (this.ancestor[this.ancestor[v]] != 0) {
			compress(this.ancestor[v]);
			if (this.semi[this.label[this.ancestor[v]]] < this.semi[this.label[v]])
				this.label[v] = this.label[this.ancestor[v]];
			this.ancestor[v] = this.ancestor[this.ancestor[v]];
		}
	}

	/**
	 * Evaluate a node, compressing its ancestor path first if it has one.
	 *
	 * @param v
	 * @return
	 */
	protected int eval(int v) {
		if (this.ancestor[v] == 0) {
			return v;
		} else {
			compress(v);
			return this.label[v];
		}
	}

	/**
	 * Plain linking without balancing; only the ancestor link is recorded, and label stays as set
	 * by the dfs.
	 */
	protected void link(int v, int w) {
		this.ancestor[w] = v;
	}

	/**
	 * Get an index for an object tag
	 *
	 * @param tag
	 */
	protected int getObjectIndex(long tag) {
		return (int)(tag - this.baseObjTag + 1);
	}
	
	protected long getObjectTag(int index) {
		return index + this.baseObjTag - 1;
	}
	
	/**
	 * Gives each heap object its own size plus the sizes of all the objects it dominates; an
	 * object that no root reaches keeps its own size. Call generate() first.
	 */
	public void computeRetainedSizes() {
		JvmObjectInfo objInfo;
		long[] retained = new long[this.rootIndex + 1];
		for (int i = 1; i < this.rootIndex; i++) {
			retained[i] = (this.nodes[i] == null) ? 0 : this.nodes[i].getSize();
		}
		// Reverse dfs order reaches every object after all the objects it dominates, so its total
		// is complete when it is added to its immediate dominator's.
		for (int i = this.nodeIndex; i >= 2; i--) {
			if (this.dom[this.vertex[i]] != this.rootIndex)
				retained[this.dom[this.vertex[i]]] += retained[this.vertex[i]];
		}
		// Covers the object indices 1..rootIndex-1. Tags with no JvmHeapObjectInfo are skipped.
		for (int i = 1; i < this.rootIndex; i++) {
			objInfo = this.snapshot.getHeapObject(this.getObjectTag(i));
			if (objInfo instanceof JvmHeapObjectInfo) {
				((JvmHeapObjectInfo)objInfo).setRetainedSize(retained[i]);
			}
		}
	}
}
