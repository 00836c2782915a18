/*
 * A reference held by a field. The inherited index picks the field slot in the referrer's class,
 * and the kind given to the constructor tells a static field from an instance field.
 */
package com.draleto.heapdetective.jvm;

public class JvmFieldHeapRefInfo extends JvmIndexHeapRefInfo {

    public JvmFieldHeapRefInfo(JvmHeapReferenceKind refKind) {
        super(refKind);
    }

    /**
     * Get the class info of the referenced object.
     */
    public JvmClassInfo getClassInfo() {
        return (referee == null ? null : referee.getClassInfo());
    }  

    /**
     * Get the field info from the referrer's class.
     */
    public JvmFieldInfo getFieldInfo() {
        // The index is used as a field slot of the referrer's class, so the result is null when
        // the referrer, its class or that slot is missing.
        return (referrer == null || referrer.getClassInfo() == null ? null : referrer.getClassInfo().getField(index));
    }

    public String getFieldName() {
        JvmFieldInfo fieldInfo = getFieldInfo();
        return (fieldInfo == null ? null : fieldInfo.getName());
    }

    /**
     * The class shown is the referee's class, not the class that declares the field. For example,
     * a STATIC_FIELD ref at a slot named count whose referee's class is java.lang.Integer prints
     * "Static Field: count (java.lang.Integer)". A missing field prints "?", and a missing class
     * prints "null".
     */
    public String toString() {
        JvmClassInfo classInfo = getClassInfo();
        JvmFieldInfo fieldInfo = getFieldInfo();
        String type = (getKind() == JvmHeapReferenceKind.STATIC_FIELD ? "Static Field: " : "Field: ");
        return type + (fieldInfo == null ? "?" : fieldInfo.getName()) + " (" + classInfo + ")";
    }

}
