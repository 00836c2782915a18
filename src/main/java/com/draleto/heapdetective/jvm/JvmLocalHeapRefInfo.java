/*
 * Records a heap reference held in a thread's stack frame: the thread, the frame depth, a method
 * id and a local slot. Names are resolved lazily along a chain: thread, then the thread's class
 * info, then the method by its id, then the local variable by its slot. Each step yields null when
 * a link is missing, and toString prints that as "?" or leaves the variable out. Equality and
 * hashing use the thread, method and depth but not the slot.
 */
package com.draleto.heapdetective.jvm;

public class JvmLocalHeapRefInfo extends JvmHeapReferenceInfo {
	protected JvmThreadInfo			threadInfo;
	protected int					depth;
	protected long					method;
	/**
	 * -1 marks "no slot known"; getLocalVarInfo returns null for any negative slot.
	 */
	protected int					slot = -1;
	
	public JvmLocalHeapRefInfo(JvmHeapReferenceKind kind) {
		super(kind);
	}
	public JvmThreadInfo getThreadInfo() {
		return threadInfo;
	}
	public void setThreadInfo(JvmThreadInfo threadInfo) {
		this.threadInfo = threadInfo;
	}
	public int getDepth() {
		return depth;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	public long getMethod() {
		return method;
	}
	public void setMethod(long method) {
		this.method = method;
	}
	public JvmMethodInfo getMethodInfo() {
		// A method id of 0 counts as "no method", so no lookup is made.
		if(threadInfo == null || method == 0) {
			return null;
		}
		JvmClassInfo	classInfo = threadInfo.getClassInfo();
		return (classInfo != null) ? classInfo.getMethod(method) : null;
	}
	public String getMethodName() {
		JvmMethodInfo	mthdInfo = getMethodInfo();
		return (mthdInfo == null) ? null : mthdInfo.getName();
	}
	public JvmMethodLocalVarInfo getLocalVarInfo() {
		if(slot < 0) {
			return null;
		}
		JvmMethodInfo	mthdInfo = getMethodInfo();
		return (mthdInfo == null) ? null : mthdInfo.getLocalVar(slot);
	}
	public String getLocalVarName() {
		JvmMethodLocalVarInfo	varInfo = getLocalVarInfo();
		return (varInfo == null) ? null : varInfo.getName();
	}
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	@Override
	public int hashCode() {
		// Because + binds tighter than ^, depth is added to the folded 64-bit method before that
		// sum is XORed with the thread hash.
		return (int)(((threadInfo == null) ? 0 : threadInfo.hashCode()) ^ (method ^ (method>>>32)) + depth);
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof JvmLocalHeapRefInfo) {
			JvmLocalHeapRefInfo	other = (JvmLocalHeapRefInfo)obj;
			// Two null threads pass this check and fall through to the method and depth
			// comparison.
			if((threadInfo == null) && (other.threadInfo != null)) {
				return false;
			}
			if((threadInfo != null) && !threadInfo.equals(other.threadInfo)) {
				return false;
			}
			if(other.method == method && other.depth == depth) {
				return true;
			}
			return false;
		}
		return false;
	}
	@Override
	public String toString() {
		JvmMethodInfo		mthdInfo = getMethodInfo();
		JvmMethodLocalVarInfo	lvarInfo = getLocalVarInfo();
		
		String str = "Thread: " + ((threadInfo == null) ? "?" : threadInfo.getName()) +
			", Method: " + ((mthdInfo == null) ? "?" : mthdInfo.getName());
		if(lvarInfo != null) {
			str = str + ", Local Var: " + lvarInfo.getName();
		}
		return str + " (" + referee.getClassInfo().getName() + ")";
	}
}
