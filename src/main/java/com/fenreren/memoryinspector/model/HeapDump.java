package com.fenreren.memoryinspector.model;

import java.io.File;

/**
 * A HeapDump holds the class types and object instances of a heap dump file
 */
public class HeapDump {

    private File file;
    private ClassType[] classTypes;
    private ObjectInstance[] objectInstances;

    /**
     * The arrays are stored as given, not copied. getMaxTimeStamp needs objectInstances to be
     * non-null.
     */
    public HeapDump(File file, ClassType[] classTypes, ObjectInstance[] objectInstances) {
        this.file = file;
        this.classTypes = classTypes;
        this.objectInstances = objectInstances;
    }

    /**
     * @return the heap dump File
     */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * @return All the ClassType that belongs to the heap dump
     */
    public ClassType[] getClassTypes() {
        return classTypes;
    }

    public void setClassTypes(ClassType[] classTypes) {
        this.classTypes = classTypes;
    }

    /**
     * @return All the ObjectInstances that belongs to the heap dump
     */
    public ObjectInstance[] getObjectInstances() {
        return objectInstances;
    }

    public void setObjectInstances(ObjectInstance[] objectInstances) {
        this.objectInstances = objectInstances;
    }

    /**
     * @return the max time stamp that belongs to the heap dump
     */
    public int getMaxTimeStamp() {
        // Starting at 0 means an empty dump, or one whose stamps are all negative, returns 0.
        int maxTimeStamp = 0;
        final ObjectInstance[] instances = getObjectInstances();
        for (ObjectInstance instance : instances) {
            int instanceTimeStamp = instance.getCreateAt();
            if (instanceTimeStamp > maxTimeStamp) {
                maxTimeStamp = instanceTimeStamp;
            }
        }
        return maxTimeStamp;
    }

}
