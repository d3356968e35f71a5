/*
 * Shows a fixed message in a wrapping label that fills the page, as an editor page that is never
 * dirty and cannot save. The message is set at construction and only reaches the screen once
 * createPartControl builds the label, so setFocus needs that call to have run first.
 */
package com.fenreren.memoryinspector.heapusage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The page shown in place of the heap viewer pages when a file is not a valid heap dump: it
 * displays a message.
 */
public class InvalidContentEditor extends EditorPart {

	private final String message;

	private Label label;

	public InvalidContentEditor(String message) {
		this.message = message;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Only records the site and input; the input is not checked here.
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		// FillLayout gives the one label the whole page, so SWT.WRAP breaks the message at the
		// page width.
		parent.setLayout(new FillLayout());
		label = new Label(parent, SWT.WRAP);
		label.setText(message);
	}

	@Override
	public void setFocus() {
		label.setFocus();
	}
}
