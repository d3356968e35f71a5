package com.fenreren.memoryinspector.model;

/**
 * An Instance is a value held in a heap dump: a scalar value with its type, e.g. "int" and "42".
 * ObjectInstance extends it for instances of the heap, whose value is their "#id" reference.
 */
public class Instance {

    /**
     * Text of a zero reference.
     */
    private static final String ZERO = "0"; //$NON-NLS-1$

    // Type of the value
    String type;

    // The value
    String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A plain scalar value is no heap object.
     */
    public boolean isHeapObjectInstance() {
        return false;
    }

    public boolean isZeroOrNull() {
        return isZeroOrNullValue(value);
    }

    /**
     * @return true for a zero or null reference value: "0" or "null"
     */
    public static boolean isZeroOrNullValue(String value) {
        return ZERO.equals(value) || MemoryMessages.NULL.equals(value);
    }
}
