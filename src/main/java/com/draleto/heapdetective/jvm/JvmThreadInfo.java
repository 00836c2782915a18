/*
 * Represents a thread as a heap object, adding a JVM id, a name, a numeric state and class info.
 * Its retained and total sizes both return just its own size. JvmLocalHeapRefInfo reads the name
 * and class info to label stack references.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;

public class JvmThreadInfo extends JvmObjectInfo {
	protected long jvmId;
	protected String name;
	protected int	state;
	protected JvmClassInfo	classInfo;
	
	public long getJvmId() {
		return jvmId;
	}
	public void setJvmId(long jvmId) {
		this.jvmId = jvmId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public long getRetainedSize() {
		return getSize();
	}
	public long getTotalSize() {
		return getSize();
	}
	public JvmClassInfo getClassInfo() {
		return classInfo;
	}
	public void setClassInfo(JvmClassInfo classInfo) {
		this.classInfo = classInfo;
	}
	@Override
	public String toString() {
		return name;
	}
	public void printHierarchy(PrintWriter output, int level) {
		// Indents with level spaces through repeat, so level 0 prints no indent.
		output.format("%s%s: name=%s, tid=%s, tag=%s, size=%s, class=%s%n", " ".repeat(level), this.getClass().getName(), 
				name, Long.toString(jvmId), Long.toHexString(tag), Long.toString(size), classInfo);
	}
}
