/*
 * Read-only IStorage that carries a list of heap dumps into the progressive heap usage editor,
 * which reads the list back through getHeapDumpsList. Only the name and the list carry data:
 * getContents, getFullPath and getAdapter return null.
 */
package com.fenreren.memoryinspector.progressiveheapusage;

import com.fenreren.memoryinspector.model.HeapDump;

import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class ProgressiveHeapUsageStorage implements IStorage {

    private ArrayList<HeapDump> heapDumpsList;
    private String name;

    /**
     * Builds the name by joining the dump files' names with " - ", for example "a - b - c". An
     * empty list leaves the name null.
     */
    public ProgressiveHeapUsageStorage(ArrayList<HeapDump> heapDumpsList) {
        super();
        this.heapDumpsList = heapDumpsList;
        int length = heapDumpsList.size();
        int i = -1;
        while(++i < length) {
            if(i == 0) {
                name = heapDumpsList.get(i).getFile().getName();
            } else {
                name += " - " + heapDumpsList.get(i).getFile().getName();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.resources.IStorage#getContents()
     */
    @Override
    public InputStream getContents() throws CoreException {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.resources.IStorage#getFullPath()
     */
    @Override
    public IPath getFullPath() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.resources.IStorage#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.resources.IStorage#isReadOnly()
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

    /**
     * Returns the same list the constructor received, not a copy.
     */
    public ArrayList<HeapDump> getHeapDumpsList() {
        return heapDumpsList;
    }
}
