/*
 * Holds one class from a snapshot: its name, its superclass (stored as a tag and as a link), its
 * methods keyed by tag, its fields in slots by index, and its instance totals and instances. Field
 * slots exist only after setFieldCount, and the instance list is sized from totalInstances. The
 * nested comparators and static helpers sort vectors of classes in place by name, instance count,
 * total size or size.
 */
package com.draleto.heapdetective.jvm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SortOrder;

public class JvmClassInfo extends JvmObjectInfo {
    protected String                        name;
    /**
     * The tag arrives first; superClass stays null until setSuperClass links the resolved class.
     */
    protected long                          superClassTag;
    protected JvmClassInfo                  superClass;
    protected HashMap<Long, JvmMethodInfo>  methods;
    protected JvmFieldInfo[]                fields;
    protected long                          totalSize;
    protected int                           totalInstances;
    protected ArrayList<JvmHeapObjectInfo>  heapObjects;


    public JvmClassInfo() {
    }

    /**
     * Returns itself, so code that asks any object for its class info also works when the object
     * is a class.
     */
    public JvmClassInfo getClassInfo() { return this; }

    public String getName() {
        return this.name;
    }
    public void setName(String val) {
        this.name = val;
    }

    public long getSuperClassTag() { return this.superClassTag; }
    public void setSuperClassTag(long tag) { superClassTag = tag;}

    public JvmClassInfo getSuperClass() { return this.superClass; }
    public void setSuperClass(JvmClassInfo val) { superClass = val; }

    public JvmMethodInfo getMethod(long mthdTag) {
        return this.methods == null ? null : this.methods.get(Long.valueOf(mthdTag));
    }

    /**
     * The map is created even when the method is then dropped. A method with tag 0 is never
     * stored, and a repeated tag replaces the earlier method.
     */
    public void addMethod(JvmMethodInfo mthd) {
        if (methods == null) methods = new HashMap<Long, JvmMethodInfo>();
        if (mthd.getTag() != 0) {
            this.methods.put(mthd.getTag(), mthd);
        }
    }

    /**
     * Must come before addField, and it discards any fields already added. With a count of 3,
     * indexes 0 to 2 are kept.
     */
    public void setFieldCount(int numFields) {
        fields = new JvmFieldInfo[numFields];
    }

    /**
     * Out-of-range indexes are ignored without error. This includes -1, the default for a field
     * whose index was never set, and any index when setFieldCount has not been called.
     */
    public void addField(JvmFieldInfo field) {
        if (fields != null && field.getIndex() >= 0 && field.getIndex() < fields.length) {
            fields[field.getIndex()] = field;
        }
    }

    public JvmFieldInfo getField(int index) {
        return (fields == null || index < 0 || index >= fields.length ? null : fields[index]);
    }

    /**
     * Gives an empty string, not null, for a missing slot, so callers can print it directly.
     */
    public String getFieldName(int index) {
        JvmFieldInfo fieldInfo = getField(index);
        return (fieldInfo == null ? "" : fieldInfo.getName());
    }

    public int getTotalInstances() { return totalInstances; }
    public void setTotalInstances(int total) { totalInstances = total; }

    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long total) { totalSize = total; }

    /**
     * The list is sized from totalInstances, so setting that total first avoids regrowth. A
     * negative total would make the ArrayList constructor throw.
     */
    public void addInstance(JvmHeapObjectInfo heapObj) {
        if (heapObjects == null) {
            heapObjects = new ArrayList<JvmHeapObjectInfo>(totalInstances);
        }
        heapObjects.add(heapObj);
    }

    /**
     * Drops the methods, fields and instances but keeps the name, the tags and the totals.
     */
    public void clear() {
        methods = null;
        fields = null;
        heapObjects = null;
    }

    /**
     * A class counts only its own size, without following references the way heap objects do.
     */
    public long getRetainedSize() {
        return getSize();
    }

    public String toString() {
        return name;
    }

    public void printHierarchy(PrintWriter output, int level) {
        // The line is indented by level spaces, and tag and size are written in hex.
        output.format("%s%s: name=%s, super=%s, tag=%s, size=%s%n",
                " ".repeat(level), getClass().getName(), name, superClass, Long.toHexString(tag), Long.toHexString(size));
        // Fields and methods may never have been set, and fields leave a slot empty for an index
        // that was not sent.
        for (JvmFieldInfo field : (fields == null) ? new JvmFieldInfo[0] : fields) {
            if (field != null) field.printHierarchy(output, level + 1);
        }
        Collection<JvmMethodInfo> mthds = (methods == null) ? new ArrayList<JvmMethodInfo>() : methods.values();
        for (JvmMethodInfo mthd : mthds) {
            mthd.printHierarchy(output, level + 1);
        }
    }

    /**
     * Each comparator casts both arguments to JvmClassInfo, so passing any other JvmObjectInfo
     * throws ClassCastException.
     */
    public static class NameComparator extends JvmInfoComparator {
        public NameComparator(SortOrder order) {
            super(order);
        }

        public int compare(JvmObjectInfo o1, JvmObjectInfo o2) {
            return compareStrings(order, ((JvmClassInfo)o1).getName(), ((JvmClassInfo)o2).getName());
        }
    }

    public static class InstanceCountComparator extends JvmInfoComparator {
        public InstanceCountComparator(SortOrder order) {
            super(order);
        }

        public int compare(JvmObjectInfo o1, JvmObjectInfo o2) {
            return compareValues(order, ((JvmClassInfo)o1).getTotalInstances(), ((JvmClassInfo)o2).getTotalInstances());
        }
    }

    public static class TotalSizeComparator extends JvmInfoComparator {
        public TotalSizeComparator(SortOrder order) {
            super(order);
        }

        public int compare(JvmObjectInfo o1, JvmObjectInfo o2) {
            return compareValues(order, ((JvmClassInfo)o1).getTotalSize(), ((JvmClassInfo)o2).getTotalSize());
        }
    }

    /**
     * Each helper sorts the given vector in place. sortBySize uses the size comparator shared with
     * every JvmObjectInfo.
     */
    public static void sortByClassName(Vector<JvmClassInfo> classes, SortOrder order) {
        Collections.sort(classes, new JvmClassInfo.NameComparator(order));
    }

    public static void sortByInstanceCount(Vector<JvmClassInfo> classes, SortOrder order) {
        Collections.sort(classes, new JvmClassInfo.InstanceCountComparator(order));
    }

    public static void sortByTotalSize(Vector<JvmClassInfo> classes, SortOrder order) {
        Collections.sort(classes, new JvmClassInfo.TotalSizeComparator(order));
    }

    public static void sortBySize(Vector<JvmClassInfo> classes, SortOrder order) {
        Collections.sort(classes, new JvmObjectInfo.SizeComparator(order));
    }
}
