/*
 * Describes one object instance on the heap, with a link to its class. The retained size is worked
 * out lazily on first request by walking the references that are the target's only incoming
 * reference. The value is then cached in the object and in every object it reached, while
 * totalSize is only stored and read.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Stack;

public class JvmHeapObjectInfo extends JvmObjectInfo {
    protected JvmClassInfo      classInfo;
    /**
     * A retainedSize of 0 means not yet computed; totalSize stays at -1 until it is set.
     */
    protected long              retainedSize=0, totalSize=-1;

    public JvmClassInfo getClassInfo() {
        return classInfo;
    }

    public void setClassInfo(JvmClassInfo val) {
        classInfo = val;
    }

    /**
     * Falls back to the tag in hex when no class is linked.
     */
    public String getClassName() {
        return (classInfo == null ? Long.toString(this.tag, 16) : classInfo.getName());
    }

    /**
     * This is a depth-first walk on an explicit stack, run only while the cached value is 0;
     * setRetainedSize(0) forces a new walk. For example, take A (16) holding the only reference to
     * B (8), which holds the only reference to C (4). C settles at 4, B at 12, and A at 28. Any
     * exception is printed, and the partial sum is returned.
     */
    public long getRetainedSize() {
        if (this.retainedSize == 0) {
            try {
                //find our graph of references through instances rooted at this object.
                //we optimistically start with the object's size and detect the boundary (of N-1 referrers) along the way
                if (classInfo != null && classInfo.getName().startsWith("java.util.HashMap")) {
                    System.out.println("");
                }
                Stack<JvmHeapObjectInfo> objStack = new Stack<JvmHeapObjectInfo>();
                // Each object is seeded with its own size, so a nonzero value later marks it as
                // already reached.
                this.retainedSize = this.size;
                objStack.push(this);
                while (!objStack.isEmpty()) {
                    JvmHeapObjectInfo     objInfo = objStack.pop();
                    ArrayList<JvmHeapReferenceInfo> refs = objInfo.getReferees();
                    boolean       pushed = false;
                    // Added only on the pass that pushes nothing, so no child is counted twice
                    long          childSizes = 0;

                    if (refs != null) {
                        for (JvmHeapReferenceInfo ref : refs) {
                            JvmObjectInfo       refObj = ref.getReferee();
                            if (refObj instanceof JvmHeapObjectInfo) {
                                // Objects with more than one referrer count as shared and are left
                                // out of this object's retained size.
                                if (refObj.getReferrersCount() == 1) {
                                    JvmHeapObjectInfo   refHeapObj =(JvmHeapObjectInfo)refObj;
                                    if (refHeapObj.retainedSize > 0) {
                                        childSizes += refHeapObj.retainedSize;
                                    } else {
                                        // The parent is pushed back once, beneath its first
                                        // unresolved child, so that it is popped again after all
                                        // its pushed children are done.
                                        if (!pushed) {
                                            objStack.push(objInfo);
                                        }
                                        refHeapObj.retainedSize = refHeapObj.size;
                                        objStack.push(refHeapObj);
                                        pushed = true;
                                    }
                                }
                            }
                        }
                    }
                    // A pass that pushed children adds nothing here. The later revisit sums every
                    // child at once, after each child's value is final.
                    if (!pushed) {
                        objInfo.retainedSize += childSizes;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return this.retainedSize;
    }

    public void setRetainedSize(long val) {
        retainedSize = val;
    }

    public long getTotalSize() { return totalSize; }
    public void  setTotalSize(long sz) { totalSize = sz; }

    public String toString() {
        return (classInfo == null ? Long.toString(this.tag, 16) : classInfo.getName() + " (" + Long.toString(this.tag, 16) + ")");
    }

    public void printHierarchy(PrintWriter output, int level) {
        output.format("%s%s: tag=%s, size=%s, retainsize=%s, totalsize=%s",
                " ".repeat(level), getClass().getName(), Long.toHexString(tag), Long.toString(size), Long.toString(retainedSize), Long.toString(totalSize));
    }
}
