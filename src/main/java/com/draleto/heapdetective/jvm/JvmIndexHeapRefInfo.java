package com.draleto.heapdetective.jvm;

/**
 * Reference identified by a numeric index, either a field index in the referrer's class or an
 * array element position.
 */
public class JvmIndexHeapRefInfo extends JvmHeapReferenceInfo {
	protected int  index;

	public JvmIndexHeapRefInfo(JvmHeapReferenceKind kind) {
		super(kind);
	}
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	@Override
	public int hashCode() {
		return super.hashCode()*31 + index;
	}
	@Override
	public boolean equals(Object obj) {
		if(super.equals(obj) && (obj instanceof JvmIndexHeapRefInfo) && 
			((JvmIndexHeapRefInfo)obj).index == index) {
			return true;
		}
		return false;
	}
	@Override
	public String toString() {
		JvmClassInfo	classInfo = referee.getClassInfo();
		String	str = null;
		JvmFieldInfo	fieldInfo = null;
		
		switch (getKind()) {
			case FIELD:
			case STATIC_FIELD:
				// Field indexes resolve against the referrer's class, not the referee's. An index
				// the class cannot resolve, or a referrer with no class, prints as "?" instead of failing.
				fieldInfo = (referrer.getClassInfo() == null) ? null : referrer.getClassInfo().getField(index);
				str = (getKind() == JvmHeapReferenceKind.STATIC_FIELD) ? "Static Field: " : "Field: ";
				if(fieldInfo == null) {
					str = str + "?";
				} else {
					str = str + fieldInfo.getName(); 
				}
				break;
			case ARRAY_ELEMENT:
				str = "[" + index + "]";
				break;
			default:
				str = super.toString();
				break;
		}
		
		// Every kind ends with the referee's class, e.g. "[3] (java.lang.String)".
		str = str + " (" + classInfo + ")";
		
		return str;
	}
}
