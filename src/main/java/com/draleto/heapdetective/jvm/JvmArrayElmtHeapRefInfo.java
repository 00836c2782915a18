/*
 * A heap reference whose kind is always ARRAY_ELEMENT, using the index it inherits as the array
 * slot.
 */
package com.draleto.heapdetective.jvm;

public class JvmArrayElmtHeapRefInfo extends JvmIndexHeapRefInfo {

    public JvmArrayElmtHeapRefInfo() {
        super(JvmHeapReferenceKind.ARRAY_ELEMENT);
    }
}
