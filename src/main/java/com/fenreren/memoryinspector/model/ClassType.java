/*
 * Models one type found in a heap dump: its id and name, its superclass, its static field values
 * with their names, and the object instances of that type. The superclass is kept both as a raw id
 * and as a resolved object, and nothing here keeps the two in agreement. The list getters create
 * an empty list on first use, so callers can add to it without a null check; the setters replace
 * the list outright. Time-stamp filtering picks instances by creation stamp, and
 * getReferencedInstances totals reference counts over that filtered set.
 */
package com.fenreren.memoryinspector.model;

import java.util.ArrayList;

/**
 * A ClassType is an object type, e.g. java.lang.Object
 */
public class ClassType {
    private int id;
    private String name;

    // Super class
    private int superClassId;
    private ClassType superClass;

    // static fields
    private ArrayList<Instance> staticFields;
    private ArrayList<String> staticFieldsNames;

    // object instances
    private ArrayList<ObjectInstance> objectInstances;

    /**
     * @return the total object instances size
     */
    public int getTotalInstancesSize() {
        // Adds up getSize over every instance of this type, for example 16 + 24 + 8 = 48; an empty
        // list gives 0, and the int sum wraps once it passes Integer.MAX_VALUE.
        int size = 0;
        for (ObjectInstance o : getObjectInstances()) {
            size += o.getSize();
        }
        return size;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSuperClassId() {
        return superClassId;
    }

    public void setSuperClassId(int superClassId) {
        this.superClassId = superClassId;
    }

    public ClassType getSuperClass() {
        return superClass;
    }

    public void setSuperClass(ClassType superClass) {
        this.superClass = superClass;
    }

    public ArrayList<Instance> getStaticFields() {
        if (staticFields == null) {
            staticFields = new ArrayList<Instance>();
        }
        return staticFields;
    }

    public void setStaticFields(ArrayList<Instance> staticFields) {
        this.staticFields = staticFields;
    }

    public ArrayList<String> getStaticFieldsNames() {
        if (staticFieldsNames == null) {
            staticFieldsNames = new ArrayList<String>();
        }
        return staticFieldsNames;
    }

    public void setStaticFieldsNames(ArrayList<String> staticFieldsNames) {
        this.staticFieldsNames = staticFieldsNames;
    }

    public ArrayList<ObjectInstance> getObjectInstances() {
        if (objectInstances == null) {
            objectInstances = new ArrayList<ObjectInstance>();
        }
        return objectInstances;
    }

    public void setObjectInstances(ArrayList<ObjectInstance> objectInstances) {
        this.objectInstances = objectInstances;
    }

    /**
     * Filters first and then adds each instance's stored reference count, so only instances
     * created inside the interval count; instances stamped {5, 12} with counts {3, 4} and interval
     * {10, 20} give 4.
     */
    public int getReferencedInstances(int [] timeStampIntervaltoDisplay) {
        ObjectInstance[] instances = getTimeStampIntervalInstances(timeStampIntervaltoDisplay);
        int referencedInstances = 0;
        for (ObjectInstance instance : instances) {
            referencedInstances = referencedInstances + instance.getReferencedInstancesCount();
        }
        return referencedInstances;
    }

    /**
     * The array must hold at least two elements, read as a start and an end stamp; a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public ObjectInstance[] getTimeStampIntervalInstances(int [] timeStampIntervaltoDisplay){
    	ArrayList<ObjectInstance> instances = getObjectInstances();
    	int instanceCount= instances.size();
    	ArrayList<ObjectInstance> instancescreatedInTimeStampInterval= new ArrayList<ObjectInstance>();
    	
    	for(int i=0; i<instanceCount; i++){
    		ObjectInstance instance= instances.get(i);
    		int timeStamp= instance.getCreateAt();
    		// The interval is half-open: {10, 20} keeps stamps 10 through 19 and drops 20, and a
    		// start at or past the end keeps nothing.
    		if((timeStamp>=timeStampIntervaltoDisplay[0]) && (timeStamp< timeStampIntervaltoDisplay[1])){
    		instancescreatedInTimeStampInterval.add(instance);	
    		}
    	}
    // Returns a new array, possibly empty; the stored instance list is not changed.
    return instancescreatedInTimeStampInterval.toArray(new ObjectInstance[0]);
    }
    
    
    public boolean isArray() {
        return isArray(name);
    }

    /**
     * Treats any name ending in "]" as an array type, so "int[]" is true and "java.lang.Object" is
     * false; a null name throws NullPointerException.
     */
    public static boolean isArray(String typeName) {
        return typeName.endsWith("]");
    }

    /**
     * Return the class type name
     */
    @Override
    public String toString() {
        // May return null when no name has been set.
        return name;
    }

}
