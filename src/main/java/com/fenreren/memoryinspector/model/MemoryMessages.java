/*
 * Holds the fixed strings and type codes shared by the model and the views. These include table
 * column titles, tree node labels, the labels of the name-matching choices and the comparison
 * categories, primitive type names, and the one-character JVM type descriptor codes. All of them
 * are compile-time constants, so Java copies their values into every class that uses them.
 * Changing a value here therefore takes effect only after those classes are recompiled too.
 */
package com.fenreren.memoryinspector.model;

public class MemoryMessages {
    // Column Names
    public static final String HEAP_COLUMN_NAME = "Name"; //$NON-NLS-1$
    public static final String HEAP_COLUMN_SIZE = "Size";//$NON-NLS-1$
    public static final String HEAP_COLUMN_INSTANCES = "Instances";//$NON-NLS-1$
    /**
     * This has the same text, "Total", as GLOBAL, just as the two "Instances" and the two "Type"
     * constants share text. Code that compares strings by value cannot tell these pairs apart.
     */
    public static final String HEAP_COLUMN_TOTAL = "Total";//$NON-NLS-1$
    public static final String HEAP_COLUMN_FIELD = "Field";//$NON-NLS-1$
    public static final String HEAP_COLUMN_REFERENCES = "Reference";//$NON-NLS-1$
    public static final String HEAP_COLUMN_TYPE = "Type";//$NON-NLS-1$
    public static final String HEAP_COLUMN_VALUE = "Value";//$NON-NLS-1$
    public static final String HEAP_COLUMN_OWNER = "Owner";//$NON-NLS-1$
    public static final String TIME_STAMP = "Time stamp";//$NON-NLS-1$

    public static final String INSTANCES = "Instances";//$NON-NLS-1$
    /**
     * ObjectInstance uses this and UNKNOWN_METHOD as the starting values for the creating thread
     * and method, so a shown placeholder means the value was never set.
     */
    public static final String UNKNOWN_THREAD = "unknown thread";//$NON-NLS-1$
    public static final String UNKNOWN_METHOD = "unknown method";//$NON-NLS-1$
    public static final String FIELDS = "Fields";//$NON-NLS-1$
    public static final String REFERENCES = "References"; //$NON-NLS-1$
    public static final String STATIC_FIELDS = "Static Fields"; //$NON-NLS-1$
    public static final String UNKNOWN = "unknown"; //$NON-NLS-1$
    public static final String THIS = "this";//$NON-NLS-1$

    public static final String MAIN = "main";//$NON-NLS-1$
    public static final String HEAP_USAGE = "Heap usage";//$NON-NLS-1$
    public static final String TYPE = "Type";//$NON-NLS-1$
    public static final String TYPES = "Types";//$NON-NLS-1$
    public static final String THREAD = "Thread";//$NON-NLS-1$
    public static final String THREADS = "Threads";//$NON-NLS-1$
    public static final String METHOD = "Method";//$NON-NLS-1$
    public static final String METHODS = "Methods";//$NON-NLS-1$
    public static final String GLOBAL = "Total";//$NON-NLS-1$
    //Constants recognized as primitive types
    public final static String BOOLEAN = "boolean"; //$NON-NLS-1$
    /**
     * SHOW sits among the primitive names but is not a type name, so code that checks for
     * primitives against this block should leave it out.
     */
    public final static String SHOW = "Show"; //$NON-NLS-1$
    public final static String CHAR = "char"; //$NON-NLS-1$
    public final static String FLOAT = "float"; //$NON-NLS-1$
    public final static String DOUBLE = "double"; //$NON-NLS-1$
    public final static String BYTE = "byte"; //$NON-NLS-1$
    public final static String SHORT = "short"; //$NON-NLS-1$
    public final static String INT = "int"; //$NON-NLS-1$
    public final static String LONG = "long"; //$NON-NLS-1$
    public final static String VOID = "void"; //$NON-NLS-1$
    // simple-types seen
    public final static String UBYTE = "ubyte"; //$NON-NLS-1$
    public final static String ULONG = "ulong"; //$NON-NLS-1$
    public final static String UINT = "uint"; //$NON-NLS-1$
    public final static String ADDR = "addr";	//$NON-NLS-1$
    
    public static final String STARTS_WITH = "Starts with"; //$NON-NLS-1$
    public static final String CONTAINS = "Contains"; //$NON-NLS-1$
    public static final String ENDS_WITH = "Ends with"; //$NON-NLS-1$
    public static final String REGULAR_EXPRESSION = "Regular expression";//$NON-NLS-1$
    public static final String SUBCLASS_OF = "Subclass of"; //$NON-NLS-1$
    
    public static final String GC_TYPES = "Garbage collected types";//$NON-NLS-1$
    public static final String NEW_TYPES = "New types";//$NON-NLS-1$
    public static final String UNCHANGED_TYPES = "Unchanged types";//$NON-NLS-1$
    public static final String GC_INSTANCES = "Garbage collected instances";//$NON-NLS-1$
    public static final String GC_AND_NEW_INSTANCES = "Garbage collected and new instances";//$NON-NLS-1$
    public static final String NEW_INSTANCES = "New instances";//$NON-NLS-1$
    public static final String PERSISTENT_INSTANCES = "Persistent instances";//$NON-NLS-1$
    public static final String PERSISTENT_INSTANCES_VALUE_CHANGED = "Persistent instances with value changed";//$NON-NLS-1$
    public static final String ALL_INSTANCES = "All instances";//$NON-NLS-1$
    
    /**
     * These follow the JVM descriptor letters. Class types begin with 'L' and arrays with '['.
     * Long is 'J' rather than 'L', because 'L' is already taken by class types, and boolean is
     * 'Z'.
     */
    public static final char T_CLASS_CHAR='L';
    public static final char T_ARRAY_CHAR='[';
    public static final char T_BOOLEAN_CHAR='Z';
    public static final char T_BYTE_CHAR='B';
    public static final char T_CHAR_CHAR='C';
    public static final char T_SHORT_CHAR ='S';
    public static final char T_INT_CHAR='I';
    public static final char T_FLOAT_CHAR='F';
    public static final char T_DOUBLE_CHAR='D';
    public static final char T_LONG_CHAR='J';
    /**
     * Unlike the constants above, this one is a String rather than a char, so comparing it with a
     * single descriptor character needs charAt(0) or a String comparison.
     */
    public static final String T_VOID="V";
    
    /**
     * ObjectInstance.getOwner compares the instance value with this literal text and returns -1 on
     * a match.
     */
    public static final String NULL= "null";
    
}
