package com.fenreren.memoryinspector.progressiveheapusage;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Input of {@link ProgressiveHeapUsageEditor} which encapsulates name and content of an {@link IStorage} in order to provide to
 * the editor a content and its name. 
 */
public class ProgressiveHeapUsageEditorInput  implements IStorageEditorInput{

	private ProgressiveHeapUsageStorage progressiveHeapUsageStorage;

	/**
	 * Constructor.
	 * @param progressiveHeapUsageStorage Storage of the editor input
	 */
	public ProgressiveHeapUsageEditorInput(ProgressiveHeapUsageStorage progressiveHeapUsageStorage) {
		this.progressiveHeapUsageStorage = progressiveHeapUsageStorage;
	}

	@Override
	public IStorage getStorage() throws CoreException {
		return progressiveHeapUsageStorage;
	}

	@Override
	public boolean exists() {
		// False keeps this input out of the most-recently-used list, since it exists only in
		// memory.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		// Name and tooltip both come from the storage.
		return progressiveHeapUsageStorage.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		// Null: the editor cannot be restored after a workbench restart.
		return null;
	}

	@Override
	public String getToolTipText() {
		return progressiveHeapUsageStorage.getName();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// No adapters are offered.
		return null;
	}

}
