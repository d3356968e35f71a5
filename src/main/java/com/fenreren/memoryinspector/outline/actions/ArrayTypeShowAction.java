package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.outline.OutLineController;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This Action is used to only show the Array Type object on the Outline Viewer.
 * 
 */
public class ArrayTypeShowAction extends TypeShowAction {

	/**
	 * ArrayTypeShowAction.
	 * 
	 * @param actionName
	 *            the name of the action
	 * @param imageDescriptor
	 *            the icon image representing the action
	 * @param outLineController
	 */
	public ArrayTypeShowAction(String actionName,
			ImageDescriptor imageDescriptor, OutLineController outLineController) {
		super(actionName, imageDescriptor, outLineController);
	}

	/**
	 * @param classTypes
	 *            all the classTypes instances of an heap image
	 * @return An array composed by all arrayClassType instances.
	 */
	public ClassType[] getTypeToShow(ClassType[] classTypes) {
		ArrayList<ClassType> arrayTypes = new ArrayList<ClassType>();

		// A null input gives an empty array, never null.
		if (classTypes != null) {
			// convert only array in Array
			for (int i = -1; ++i < classTypes.length;) {
				// An array type is recognised only by a name ending in "]", for example "int[]".
				// ClassTypeShowAction uses the exact negation, so every type falls into exactly
				// one of the two results.
				if (classTypes[i].getName().endsWith("]")) {
					arrayTypes.add(classTypes[i]);
				}
			}
		}

		return arrayTypes.toArray(new ClassType[0]);
	}
}
