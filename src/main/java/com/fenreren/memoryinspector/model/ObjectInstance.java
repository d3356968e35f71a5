/*
 * Represents one object in the heap dump as an Instance whose value is a reference: either "#"
 * followed by a numeric id, or a zero/null value. Besides its type and where it was created (time
 * stamp, thread and method), it carries three pairs of lists: its fields with their names, its
 * outgoing references with the names of the fields that hold them, and its class type references
 * with their names. Each getter creates its list empty on first use. setValue throws
 * AssertionError for a value without the marker or with an id that does not parse, and getValueId
 * relies on that format. ClassType and HeapDump read the creation stamp, the size and the
 * reference count for filtering and totals.
 */
package com.fenreren.memoryinspector.model;

import java.util.ArrayList;

/**
 * An ObjectInstance is an instance of an object
 */
public class ObjectInstance extends Instance {

    /**
     * getValueId strips exactly this marker's length before parsing, so "#42" becomes 42.
     */
    public static final String Id_Object_Indicator = "#"; //$NON-NLS-1$

    /**
     * This is the creation stamp that ClassType tests against a half-open interval and that
     * HeapDump scans for its maximum; it defaults to 0.
     */
    private int createAt;

    private String createdInThread = MemoryMessages.UNKNOWN_THREAD;

    private String createdInMethod = MemoryMessages.UNKNOWN_METHOD;

    private int owner;

    private int size;
    private int hashcode;

    /**
     * The count is stored on its own and is not tied to the size of the references list, so a
     * setter call on one does not update the other.
     */
    private int referencedInstancesCount;

    // Type of the instance
    private ClassType classType;

    // an instance has fields
    private ArrayList<Instance> fields;
    private ArrayList<String> fieldsNames; // String

    // referenced instances
    private ArrayList<ObjectInstance> references; // ObjectInstance
    private ArrayList<String> refsFieldsNames; // String

    // ClassType references
    private ArrayList<ClassType> classTypeReferences; // ClassType
    private ArrayList<String> classTypeReferencesNames; // String

    /**
     * The type counts as unknown only while no ClassType has been assigned.
     */
    public boolean isUnknownObject(){
    	if (this.classType==null){
    	 	return true;
    		}
    	return false;
    }
    
    /**
     * Both tests must pass: a known type, and isZeroOrNull from Instance returning false.
     */
    @Override
    public boolean isHeapObjectInstance(){
    	if(!isUnknownObject()){
    		if(!isZeroOrNull()){
    		   return true;
    		}
    	}
    	return false;
    }
    
    public int getCreateAt() {
        return createAt;
    }

    public void setCreateAt(int createAt) {
        this.createAt = createAt;
    }

    public String getCreatedInThread() {
        return createdInThread;
    }

    public void setCreatedInThread(String createdInThread) {
        this.createdInThread = createdInThread;
    }

    public String getCreatedInMethod() {
        return createdInMethod;
    }

    public void setCreatedInMethod(String createdInMethod) {
        this.createdInMethod = createdInMethod;
    }

    public int getReferencedInstancesCount() {
        return referencedInstancesCount;
    }

    public void setReferencedInstancesCount(int referencedInstancesCount) {
        this.referencedInstancesCount = referencedInstancesCount;
    }

    public ClassType getClassType() {
        return classType;
    }

    public void setClassType(ClassType classType) {
        this.classType = classType;
    }

    public ArrayList<ObjectInstance> getReferences() {
        if (references == null) {
            references = new ArrayList<ObjectInstance>();
        }
        return references;
    }

    public void setReferences(ArrayList<ObjectInstance> references) {
        this.references = references;
    }

    public ArrayList<Instance> getFields() {
        if (fields == null) {
            fields = new ArrayList<Instance>();
        }
        return fields;
    }

    public void setFields(ArrayList<Instance> fields) {
        this.fields = fields;
    }

    public ArrayList<String> getFieldsNames() {
        if (fieldsNames == null) {
            fieldsNames = new ArrayList<String>();
        }
        return fieldsNames;
    }

    public void setFieldsNames(ArrayList<String> fieldsNames) {
        this.fieldsNames = fieldsNames;
    }

    public ArrayList<String> getRefsFieldsNames() {
        if (refsFieldsNames == null) {
            refsFieldsNames = new ArrayList<String>();
        }
        return refsFieldsNames;
    }

    public void setRefsFieldsNames(ArrayList<String> refsFieldsNames) {
        this.refsFieldsNames = refsFieldsNames;
    }

    public ArrayList<ClassType> getClassTypeReferences() {
        if (classTypeReferences == null) {
            classTypeReferences = new ArrayList<ClassType>();
        }
        return classTypeReferences;
    }

    public void setClassTypeReferences(ArrayList<ClassType> classTypeReferences) {
        this.classTypeReferences = classTypeReferences;
    }

    public ArrayList<String> getClassTypeReferencesNames() {
        if (classTypeReferencesNames == null) {
            classTypeReferencesNames = new ArrayList<String>();
        }
        return classTypeReferencesNames;
    }

    public void setClassTypeReferencesNames(
        ArrayList<String> classTypeReferencesNames) {
        this.classTypeReferencesNames = classTypeReferencesNames;
    }

    // Returns -1 for a null instance, otherwise the stored owner
    public int getOwner() {
        // A value of "null" returns -1 whatever owner was set, for example -1 even after
        // setOwner(7).
        if(value.equals(MemoryMessages.NULL)){
        	return -1;
        }else{
        	return owner;
        }

    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getSize() {
        return size;
    }

    public int getHashcode() {
    	return hashcode;
    }
    
    public void setSize(int size) {
        this.size = size;
    }

    public void setHashcode(int hashcode) {
        this.hashcode = hashcode;
    }

    @Override
    public void setValue(String value) {
        // Only zero/null values and values starting with "#" get past this check, so "#42" passes
        // while "42" throws.
        if (!isZeroOrNullValue(value) && !value.startsWith(Id_Object_Indicator)){
            throw new AssertionError();
        }
        // The value is stored first so that getValueId, which reads the stored value, can serve as
        // the check on the id.
        super.setValue(value);
        try {
        	getValueId();
        	return;
        } catch (NumberFormatException e) {
        	
        	// A value such as "#abc" passes the prefix check but fails to parse, and it ends here
        	// as an AssertionError instead of a NumberFormatException.
        	throw new AssertionError();
        }
    }

    public int getValueId() {
        if (isZeroOrNull()){
            return 0;
        }
        // A zero/null value gives 0 without parsing. Otherwise the text after the marker is
        // parsed, so "#42" gives 42, and a bare "#" throws NumberFormatException.
        return Integer.parseInt(getValue().substring(Id_Object_Indicator.length()));
    }

    /**
     * Return the object reference
     */
    @Override
    public String toString() {
        // Shows only the numeric id, so a value of "#42" displays as "42" and a zero/null value
        // displays as "0".
        return String.valueOf(getValueId());
    }

}
