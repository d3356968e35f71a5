/*
 * Carries the two heap dumps being compared as a read-only Eclipse storage object, with no
 * contents, path or adapters of its own. Its name joins the two dump file names with a space, and
 * callers read the heaps back through the getters or the public fields.
 */
package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.model.HeapDump;

import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class HeapCompareStorage implements IStorage {

	/**
	 * Public and mutable, so the setters and direct assignment both replace the heaps.
	 */
	public HeapDump oldHeap;
	public HeapDump newHeap;
	
	
	public HeapCompareStorage( HeapDump heapDump1, HeapDump heapDump2 ) {

		this.oldHeap = heapDump1;
		this.newHeap = heapDump2;

	}

	/*
	 * @see org.eclipse.core.resources.IStorage#getContents()
	 */
	public InputStream getContents() throws CoreException {

		return null;
	}

	/*
	 * @see org.eclipse.core.resources.IStorage#getFullPath()
	 */
	public IPath getFullPath() {

		return null ;
	}

	/*
	 * @see org.eclipse.core.resources.IStorage#getName()
	 */
	public String getName() {
		// Both heaps must be set and have a file, for example "a.hprof b.hprof" for two dumps.
		return oldHeap.getFile().getName()+" "+newHeap.getFile().getName();		
	}

	/*
	 * @see org.eclipse.core.resources.IStorage#isReadOnly()
	 */
	public boolean isReadOnly() {

		// The heaps are only read for comparison and are never written back through this storage.
		return true;
	}


	/*
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object getAdapter( Class adapter) {
		return null;
	}

	public HeapDump getOldHeap() {
		return oldHeap;
	}

	public void setOldHeap(HeapDump oldHeap) {
		this.oldHeap = oldHeap;
	}

	public HeapDump getNewHeap() {
		return newHeap;
	}

	public void setNewHeap(HeapDump newHeap) {
		this.newHeap = newHeap;
	}

}
