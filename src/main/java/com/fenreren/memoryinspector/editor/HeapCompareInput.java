/*
 * Lets an Eclipse editor open a HeapCompareStorage as storage-backed input. The editor's title and
 * tooltip both come from the storage's getName. The input always reports that it exists and
 * returns null for its image, persistable element and every adapter, so the workbench has nothing
 * to save for it.
 */
package com.fenreren.memoryinspector.editor;

import com.fenreren.memoryinspector.compare.HeapCompareStorage;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class HeapCompareInput implements IStorageEditorInput {

	/**
	 * Heap compare storage
	 */
	private HeapCompareStorage compareStorage;

	/**
	 * Creates an editor input for the given heap compare storage
	 */
	public HeapCompareInput(HeapCompareStorage compareStorage) {
		// The storage is kept as given, without a null check; getName and getToolTipText
		// dereference it, so a null only fails when one of those is called.
		this.compareStorage = compareStorage;
	}

	/**
	 * @see IStorageEditorInput#getStorage()
	 */
	@Override
	public IStorage getStorage() throws CoreException {
		return compareStorage;
	}

	/**
	 * @see IStorageEditorInput#exists()
	 */
	@Override
	public boolean exists() {
		return true;
	}

	/**
	 * @see IStorageEditorInput#getImageDescriptor()
	 */
	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * @see IStorageEditorInput#getName()
	 */
	@Override
	public String getName() {
		return compareStorage.getName();
	}

	/**
	 * @see IStorageEditorInput#getPersistable()
	 */
	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	/**
	 * @see IStorageEditorInput#getToolTipText()
	 */
	@Override
	public String getToolTipText() {
		return compareStorage.getName();
	}

	/**
	 * @see IStorageEditorInput#getAdapter()
	 */
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}
}
