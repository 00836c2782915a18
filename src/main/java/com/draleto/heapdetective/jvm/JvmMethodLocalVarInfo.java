/*
 * Describes one local variable of a method: its name, signature, slot and a back link to its
 * JvmMethodInfo. equals and hashCode combine the owning method's tag-based identity with the slot.
 * Both dereference method directly, so setMethod must be called before the object is hashed or
 * compared. printHierarchy writes a single line indented by level.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;

public class JvmMethodLocalVarInfo {
	protected String name;
	protected String signature;
	protected int  slot;
	JvmMethodInfo method;
	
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
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public JvmMethodInfo getMethod() {
		return method;
	}
	public void setMethod(JvmMethodInfo method) {
		this.method = method;
	}
	@Override
	public int hashCode() {
		return method.hashCode()*31 + slot;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof JvmMethodLocalVarInfo) {
			JvmMethodLocalVarInfo	other = (JvmMethodLocalVarInfo)obj;
			if(method.equals(other.method) && 
					slot == other.slot) {
				return true;
			}
			return false;
		}
		return false;
	}
	public String toString() {
		return name;
	}
	public void printHierarchy(PrintWriter output, int level) {
		output.format("%" + level + "s%s: name=%s, sig=%s, slot=%s%n", " ", this.getClass().getName(), 
			name, signature, Integer.toString(slot));
	}
}
