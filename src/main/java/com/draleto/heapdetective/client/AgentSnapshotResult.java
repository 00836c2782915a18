/*
 * Collects a SNAPSHOT response. Classes, threads, heap objects and heap roots each go in their own
 * map keyed by object tag. Those maps are created only by the first add or set*Count call, so
 * before that the collection getters return null and the counts zero. addClass keeps running
 * instance and size totals, and addHeapObject tracks the smallest heap tag seen. getObject
 * resolves any tag across three maps, and addMetric decodes typed name prefixes into sorted
 * metrics.
 */
package com.draleto.heapdetective.client;

import com.draleto.heapdetective.jvm.JvmClassInfo;
import com.draleto.heapdetective.jvm.JvmHeapObjectInfo;
import com.draleto.heapdetective.jvm.JvmObjectInfo;
import com.draleto.heapdetective.jvm.JvmThreadInfo;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Groupings for snapshot-related data fetched from an agent.
 *
 */
public class AgentSnapshotResult extends AgentResult {

	protected long lastJvmUpdate;

	protected HashMap<Long, JvmClassInfo> classes;
	protected HashMap<Long, JvmThreadInfo> threads;
	protected HashMap<Long, JvmObjectInfo> heapObjects;
	protected HashMap<Long, JvmObjectInfo> heapRoots;
	
	/**
	 * A TreeMap, so getAllMetrics walks the metrics in name order; it is created in the
	 * constructor, so metric lookups never meet a null map.
	 */
	protected TreeMap<String, Object> metrics;
	
	protected long totalInstanceCount;
	protected long totalHeapSize;
	
	protected int totalHeapRefs;
	protected int totalHeapRoots;
	
	/**
	 * Starts at Long.MAX_VALUE so the first heap object's tag always replaces it; with tags 105,
	 * 100 and 101 added it ends at 100, and it stays MAX_VALUE if no heap object is added.
	 */
	protected long baseObjTag = Long.MAX_VALUE;
	
	/**
	 * Constructor
	 */
	public AgentSnapshotResult() {
		super(AgentCommandType.SNAPSHOT);
		
		metrics = new TreeMap<String, Object>();
	}
	
	public long getLastJvmUpdate() {
		return lastJvmUpdate;
	}

	public void setLastJvmUpdate(long lastJvmUpdate) {
		this.lastJvmUpdate = lastJvmUpdate;
	}

	/**
	 * Only presizes the map and only when none exists yet; the number is not stored, and
	 * getClassCount reports the map's size.
	 */
	public void setClassCount(int numClasses) {
		if (this.classes == null)
			this.classes = new HashMap<Long,JvmClassInfo>(numClasses);
	}
	
	public int getClassCount() {
		return this.classes == null?
				0: classes.size();
	}
	
	public JvmClassInfo getClassInfo(long tag) {
		return this.classes == null?
				null : classes.get(tag);
	}
	
	public void addClass(JvmClassInfo classInfo) {
		if (this.classes == null)
			this.classes = new HashMap<Long,JvmClassInfo>();
		
		// A class with tag 0 is neither stored nor counted in the totals.
		if (classInfo.getTag() != 0L) {
			this.classes.put(classInfo.getTag(), classInfo);
			
			// The totals grow with each stored class, so getTotalInstanceCount and
			// getTotalHeapSize are sums over every addClass call.
			this.totalInstanceCount += classInfo.getTotalInstances();
			this.totalHeapSize += classInfo.getTotalSize();
		}
	}
	
	public Collection<JvmClassInfo> getClasses() {
		return this.classes == null?
				null : classes.values();
	}
	
	public void setThreadCount(int numThreads) {
		if (this.threads == null)
			this.threads = new HashMap<Long,JvmThreadInfo>(numThreads);
	}
	
	public int getThreadCount() {
		return this.threads == null?
				0: threads.size();
	}
	
	public JvmThreadInfo getThread(long tag) {
		return this.threads == null?
				null : threads.get(tag);
	}
	
	public void addThread(JvmThreadInfo thread) {
		if (this.threads == null)
			this.threads = new HashMap<Long,JvmThreadInfo>();
		
		// As with classes, a thread with tag 0 is dropped.
		if (thread.getTag() != 0L)
			this.threads.put(thread.getTag(), thread);
	}
	
	public Collection<JvmThreadInfo> getThreads() {
		return this.threads == null?
				null : threads.values();
	}
	
	public long getTotalInstanceCount() {
		return totalInstanceCount;
	}

	public long getTotalHeapSize() {
		return totalHeapSize;
	}

	public void setHeapObjectCount(int objCount) {
		if (this.heapObjects == null)
			this.heapObjects = new HashMap<Long, JvmObjectInfo>(objCount);
	}

	public void addHeapObject(JvmHeapObjectInfo heapObj) {
		if (this.heapObjects == null)
			this.heapObjects = new HashMap<Long, JvmObjectInfo>();
		
		// Unlike classes and threads, heap objects are stored whatever their tag.
		this.heapObjects.put(heapObj.getTag(), heapObj);
		
		if (heapObj.getTag() < this.baseObjTag)
			this.baseObjTag = heapObj.getTag();
	}
	
	public JvmObjectInfo getHeapObject(long tag) {
		return this.heapObjects == null?
				null : this.heapObjects.get(tag);
	}

	public Collection<JvmObjectInfo> getHeapObjects() {
		return this.heapObjects == null?
				null : this.heapObjects.values();
	}
	
	public long getBaseObjTag() {
		return baseObjTag;
	}

	public int getTotalHeapRoots() {
		return totalHeapRoots;
	}

	/**
	 * Stores the announced root count, which addHeapRoot uses as the map's initial capacity, so it
	 * only has an effect if called before the first root is added; getTotalHeapRoots returns this
	 * number, not the map's size.
	 */
	public void setHeapRootCount(int totalHeapRoots) {
		this.totalHeapRoots = totalHeapRoots;
	}
	
	// Look the tag up among heap objects, then classes, then threads
	public JvmObjectInfo getObject(long tag) {
		// The order of lookups decides the result when a tag is in more than one map: a heap
		// object wins over a class, and a class over a thread.
		JvmObjectInfo obj;
		
		// Heap object?
		obj = this.getHeapObject(tag);
		if (obj != null)
			return obj;
		
		// Class instance?
		obj = this.getClassInfo(tag);
		if (obj != null)
			return obj;
		
		// Thread instance?
		obj = this.getThread(tag);
		if (obj != null)
			return obj;
		
		// No luck
		return null;
	}

	public void addHeapRoot(JvmObjectInfo rootObj) {
		if (this.heapRoots == null)
			this.heapRoots = new HashMap<Long, JvmObjectInfo>(this.totalHeapRoots);
		
		this.heapRoots.put(rootObj.getTag(), rootObj);
		// The flag is what Dominators reads, through isHeapRoot, to hang the object under its
		// artificial root.
		rootObj.setHeapRoot(true);
	}

	public Collection<JvmObjectInfo> getHeapRoots() {
		return this.heapRoots == null?
				null : this.heapRoots.values();
	}

	public void setTotalHeapRefs(int totalHeapRefs) {
		this.totalHeapRefs = totalHeapRefs;
	}

	public int getTotalHeapRefs() {
		return totalHeapRefs;
	}

	public void addMetric(String prop, Object value) {
		// If the property name starts with a "$X$", interpret X as the property type.
		String propType = null;
		
		// A name such as "$L$count" splits into type "$L$" and name "count"; a name that starts
		// with "$" must have at least three characters. An unknown type stores the raw value under
		// the stripped name.
		if (prop.startsWith("$")) {
			propType = prop.substring(0, 3);
			prop = prop.substring(3);
		}
		
		// Put the value in with the appropriate type
		if ("$L$".equals(propType))
			this.metrics.put(prop, Long.parseLong(value.toString()));
		else if ("$I$".equals(propType))
			this.metrics.put(prop, Integer.parseInt(value.toString()));
		else if ("$T$".equals(propType)) {
			long ts = Long.parseLong(value.toString());
			// A zero timestamp is stored as an empty string rather than a Date, so readers of a
			// $T$ metric must handle both types; a non-numeric value throws NumberFormatException.
			if (ts == 0) {
				this.metrics.put(prop, "");
			} else {
				this.metrics.put(prop, new Date(ts));
			}
		} else
			this.metrics.put(prop, value);
	}
	
	public Object getMetric(String prop) {
		return this.metrics.get(prop);
	}
	
	public Set<Map.Entry<String, Object>> getAllMetrics() {
		return this.metrics.entrySet();
	}

	public void printHierarchy(PrintWriter output) {
		// Print each class...
		output.println("\nComplete Class Info:");
		// A snapshot without classes or threads has null collections. Level 1 indents by one
		// space; every element ends its own line.
		Collection<JvmClassInfo> allClasses = this.getClasses();
		if (allClasses != null)
			for (JvmClassInfo classInfo : allClasses)
				classInfo.printHierarchy(output, 1);
		
		// Print each thread...
		output.println("\nComplete Thread Info:");
		Collection<JvmThreadInfo> allThreads = this.getThreads();
		if (allThreads != null)
			for (JvmThreadInfo threadInfo : allThreads)
				threadInfo.printHierarchy(output, 1);

		Collection<JvmObjectInfo> allObjs = this.getHeapObjects();
		// Unlike the class and thread headings, this heading is printed only when heap objects
		// exist.
		if (allObjs != null) {
			output.println("\nHeap Object Instances:");

			JvmObjectInfo objInfo;
			for (Iterator<JvmObjectInfo> iter = allObjs.iterator(); iter.hasNext();) {
				objInfo = iter.next();
				if (objInfo instanceof JvmHeapObjectInfo) {
					// An array adds its length to the object's line, so the line is ended here.
					objInfo.printHierarchy(output, 1);
					output.println();
				}
			}
		}
	}
}
