/*
 * Lists the kinds of heap reference, each with a fixed integer code. valueOf(int) maps a code back
 * to its kind and throws for any code not listed. The codes run from 0x01 to 0x0a and from 0x15 to
 * 0x1b, with nothing in between.
 */
package com.draleto.heapdetective.jvm;

public enum JvmHeapReferenceKind {
    CLASS(0x01),
    FIELD(0x02),
    ARRAY_ELEMENT(0x03),
    CLASS_LOADER(0x04),
    SIGNERS(0x05),
    PROTECTION_DOMAIN(0x06),
    INTERFACE(0x07),
    STATIC_FIELD(0x08),
    CONSTANT_POOL(0x09),
    SUPERCLASS(0x0a),
    JNI_GLOBAL(0x15),
    SYSTEM_CLASS(0x16),
    MONITOR(0x17),
    STACK_LOCAL(0x18),
    JNI_LOCAL(0x19),
    THREAD(0x1a),
    OTHER(0x1b);

    /**
     * The explicit code stays fixed even if constants are reordered, unlike ordinal().
     */
    private int     enumValue;

    private JvmHeapReferenceKind(int enumValue) {
        this.enumValue = enumValue;
    }

    public int value() {
        return this.enumValue;
    }
    
    /**
     * This overloads the built-in valueOf(String) and checks each code in turn. For example, 0x08
     * gives STATIC_FIELD, while 0x0b throws IllegalArgumentException with 11 in the message.
     */
    public static JvmHeapReferenceKind valueOf(int value) {
        if (value == CLASS.value()) return CLASS;
        if (value == FIELD.value()) return FIELD;
        if (value == ARRAY_ELEMENT.value()) return ARRAY_ELEMENT;
        if (value == CLASS_LOADER.value()) return CLASS_LOADER;
        if (value == SIGNERS.value()) return SIGNERS;
        if (value == PROTECTION_DOMAIN.value()) return PROTECTION_DOMAIN;
        if (value == INTERFACE.value()) return INTERFACE;
        if (value == STATIC_FIELD.value()) return STATIC_FIELD;
        if (value == CONSTANT_POOL.value()) return CONSTANT_POOL;
        if (value == SUPERCLASS.value()) return SUPERCLASS;
        if (value == JNI_GLOBAL.value()) return JNI_GLOBAL;
        if (value == SYSTEM_CLASS.value()) return SYSTEM_CLASS;
        if (value == MONITOR.value()) return MONITOR;
        if (value == STACK_LOCAL.value()) return STACK_LOCAL;
        if (value == JNI_LOCAL.value()) return JNI_LOCAL;
        if (value == THREAD.value()) return THREAD;
        if (value == OTHER.value()) return OTHER;
        throw new IllegalArgumentException("value '" + value + "' is not valid for enumeration JvmHeapReferenceKind");
    }
}
