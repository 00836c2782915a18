/*
 * A directed edge on the heap, from a referrer to a referee, labelled with a reference kind.
 * Equality and hashing use only the kind and the referee, so edges from different referrers to the
 * same object with the same kind count as equal.
 */
package com.draleto.heapdetective.jvm;

public class JvmHeapReferenceInfo {
    protected JvmHeapReferenceKind          kind;
    protected JvmObjectInfo                 referee;
    protected JvmObjectInfo                 referrer;

    public JvmHeapReferenceInfo(JvmHeapReferenceKind refKind) {
        kind = refKind;
    }

    public JvmHeapReferenceKind getKind() {
        return kind;
    }

    public JvmObjectInfo getReferee() {
        return referee;
    }

    public void setReferee(JvmObjectInfo valRef) {
        referee = valRef;
    }

    public JvmObjectInfo getReferrer() {
        return referrer;
    }

    public void setReferrer(JvmObjectInfo valRef) {
        referrer = valRef;
    }

    /**
     * The referrer is left out, which matches equals. Sets and maps of these edges therefore merge
     * edges that differ only in where they start.
     */
    public int hashCode() {
        return (kind.hashCode() * 31 + (referee == null ? 0 : referee.hashCode()));
    }

    public boolean equals(Object obj) {
        if (obj instanceof JvmHeapReferenceInfo) {
            JvmHeapReferenceInfo oth = (JvmHeapReferenceInfo)obj;
            // The referee is compared with its own equals.
            return ( (oth.kind == this.kind) && this.referee.equals(oth.referee));
        }
        return false;
    }

    /**
     * Prints only the referee, with no kind and no referrer.
     */
    public String toString() {
        return referee.toString();
    }
}
