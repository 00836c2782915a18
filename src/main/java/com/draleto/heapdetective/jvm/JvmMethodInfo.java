/*
 * Describes one method: its tag, name, signature, owning class and a list of local variables that
 * is filled through setLocalVarCount and addLocalVar and searched by slot. Identity rests on the
 * tag alone, since equals and hashCode read nothing else. printHierarchy writes one line for the
 * method and then one more deeply indented line per local.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;
import java.util.ArrayList;

public class JvmMethodInfo {
	protected long tag;
	protected String name;
	protected String signature;
	protected JvmClassInfo classInfo;
	protected ArrayList<JvmMethodLocalVarInfo>	localVars;
	
	public long getTag() {
		return tag;
	}
	public void setTag(long tag) {
		this.tag = tag;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public JvmClassInfo getClassInfo() {
		return classInfo;
	}
	public void setClassInfo(JvmClassInfo classInfo) {
		this.classInfo = classInfo;
	}
	/**
	 * Call this before addLocalVar, because it replaces the list; a count of zero or less leaves
	 * the list null so that addLocalVar creates it on demand.
	 */
	public void setLocalVarCount(int varCount) {
		if(varCount > 0) {
			localVars = new ArrayList<JvmMethodLocalVarInfo>(varCount);
		}
	}
	public void addLocalVar(JvmMethodLocalVarInfo varInfo) {
		if(localVars == null) {
			localVars = new ArrayList<JvmMethodLocalVarInfo>();
		}
		localVars.add(varInfo);
	}
	/**
	 * Linear scan that returns the first local with a matching slot, or null when nothing matches
	 * or no locals were added.
	 */
	public JvmMethodLocalVarInfo getLocalVar(int slot) {
		if(localVars == null) {
			return null;
		}
		for(JvmMethodLocalVarInfo lvarInfo : localVars) {
			if(lvarInfo.getSlot() == slot) {
				return lvarInfo;
			}
		}
		return null;
	}
	@Override
	public int hashCode() {
		return (int)(tag ^ (tag >>> 32));
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof JvmMethodInfo) {
			if(((JvmMethodInfo)obj).getTag() == this.getTag()) {
				return true;
			}
			return false;
		}
		return false;
	}
	public String toString() {
		return name + signature;
	}
	public void printHierarchy(PrintWriter output, int level) {
		// "%" + level + "s" right-pads a single space to width level, so for example level 3
		// indents by three characters.
		output.format("%" + level + "s%s: name=%s, tag=%s, sig=%s%n", " ", this.getClass().getName(), 
			name, Long.toHexString(tag), signature);
		if(localVars == null) {
			return;
		}
		for(JvmMethodLocalVarInfo lvarInfo : localVars) {
			lvarInfo.printHierarchy(output, level+1);
		}
	}
}
