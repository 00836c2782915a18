/*
 * Describes an array object on the heap, with its length and a lookup of element references by
 * index. The lookup is built from the inherited referee list, so buildElementMap has to run after
 * the referees and the length are filled in.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;
import java.util.HashMap;

public class JvmArrayHeapObjectInfo extends JvmHeapObjectInfo {
    protected int length;
    protected int minFilledIndex;
    protected int maxFilledIndex;
    protected HashMap<Integer, JvmHeapReferenceInfo> arrayElmtMap;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getMinFilledIndex() {
        return minFilledIndex;
    }

    public int getMaxFilledIndex() {
        return maxFilledIndex;
    }

    /**
     * min starts at length and max at 0, so the real indexes pull them inward. For length 10 with
     * element refs at 3 and 7, the result is min 3, max 7. With no element refs, min stays at
     * length and max stays at 0. The map is never cleared, so a second call overwrites the entries
     * for matching indexes.
     */
    public void buildElementMap() {
        if (referees == null) return;
        if (arrayElmtMap == null) {
            arrayElmtMap = new HashMap<Integer, JvmHeapReferenceInfo>(referees.size());
        }
        minFilledIndex = length;
        maxFilledIndex = 0;
        for (JvmHeapReferenceInfo elmtRef : referees) {
            if (elmtRef instanceof JvmArrayElmtHeapRefInfo) {
                int index = ((JvmArrayElmtHeapRefInfo)elmtRef).getIndex();
                minFilledIndex = Math.min(minFilledIndex, index);
                maxFilledIndex = Math.max(maxFilledIndex, index);
                arrayElmtMap.put(index, elmtRef);
            }
        }
    }

    /**
     * Gives null before buildElementMap has run, and for any index that had no reference.
     */
    public JvmHeapReferenceInfo getElement(int index) {
        return arrayElmtMap == null ? null : arrayElmtMap.get(Integer.valueOf(index));
    }

    public void printHierarchy(PrintWriter output, int level) {
        super.printHierarchy(output, level);
        output.format(", len=%s", Integer.toString(this.length));
    }
}
