/*
 * Describes a field of a class: its tag, its slot index, name, signature and defining class name.
 * Identity and hashing depend on the tag alone.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;

public class JvmFieldInfo {
    protected long              tag;
    /**
     * Starts at -1 so that a field whose index was never set is rejected by JvmClassInfo.addField.
     */
    protected int               index=-1;
    protected String            name;
    protected String            signature;
    protected String            definingClass;
    protected JvmClassInfo      instanceClassInfo;

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

    public int getIndex() { return index; }

    public void setIndex(int idx) { index = idx; }

    public String getName() {
        return name;
    }

    public void setName(String val) {
        this.name = val;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String val) {
        signature = val;
    }

    public String getDefiningClass() {
        return definingClass;
    }

    public void setDefiningClass(String val) {
        definingClass = val;
    }

    /**
     * Folds the 64-bit tag into 32 bits, the same way Long.hashCode does. This matches equals, so
     * two fields with the same tag are equal even if their names differ.
     */
    public int hashCode() {
        return (int)(tag ^ (tag >>> 32));
    }

    public boolean equals(Object obj) {
        if (obj instanceof JvmFieldInfo) {
            return (((JvmFieldInfo)obj).getTag() == getTag());
        }
        return false;
    }

    public String toString() {
        return name;
    }

    public void printHierarchy(PrintWriter output, int level) {
        // Padding one space to a width of level gives the same indent as " ".repeat(level)
        // elsewhere.
        output.format("%" + level + "s%s: name=%s, tag=%s, index=%s, sig=%s, defClass=%s, instClass=%s%n",
                " ", getClass().getName(), name, Long.toHexString(tag), Integer.toString(index), 
                signature, definingClass, instanceClassInfo);
    }
}
