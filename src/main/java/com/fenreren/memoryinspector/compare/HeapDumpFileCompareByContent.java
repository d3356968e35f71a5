/*
 * Offers a compare viewer that merges the two heap dumps with TwoHeapsMerger before the usual
 * merge viewer setup. It reuses the parent's static helpers and only changes how the viewer is
 * initialised.
 */
package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.TwoHeapsMerger;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class HeapDumpFileCompareByContent extends HeapDumpFileCompare {
	
	/* (non-Javadoc)
	 * @see com.fenreren.memoryinspector.compare.HeapDumpFileCompare#createViewer(org.eclipse.swt.widgets.Composite, org.eclipse.compare.CompareConfiguration)
	 */
	@Override
	public Viewer createViewer(Composite parent, CompareConfiguration config) {
		// Anonymous subclass whose initialize runs the merge first and the inherited
		// initialisation second, so that setup always sees the heaps after the merge.
		return new HeapDumpFileMergeViewer(parent, config)
		{
			/* (non-Javadoc)
			 * @see com.fenreren.memoryinspector.compare.HeapDumpFileMergeViewer#initialize(com.fenreren.memoryinspector.model.HeapDump, com.fenreren.memoryinspector.model.HeapDump)
			 */
			@Override
			protected void initialize(HeapDump oldHeap, HeapDump newHeap) {
				//initialize the merger part
				TwoHeapsMerger merger = new TwoHeapsMerger();

				//Merge the two heaps
				merger.merge(oldHeap, newHeap);
				
				// Continue initialization
				super.initialize(oldHeap, newHeap);
			}
		};
	}

	
}
