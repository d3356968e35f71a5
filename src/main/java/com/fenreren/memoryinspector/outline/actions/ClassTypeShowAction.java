package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.outline.OutLineController;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This Action is used to only show the Class Type object on the Outline Viewer.
 * 
 */
public class ClassTypeShowAction extends TypeShowAction {

	/**
	 * ClassTypeShowAction.
	 * 
	 * @param actionName
	 *            the name of the action
	 * @param imageDescriptor
	 *            the icon image representing the action
	 * @param outLineController
	 */
	public ClassTypeShowAction(String actionName,
			ImageDescriptor imageDescriptor, OutLineController outLineController) {
		super(actionName, imageDescriptor, outLineController);
	}

	/**
	 * @param classTypes
	 *            all the classTypes instances of an heap image
	 * @return An array composed by all classType instance (without arrayClassType
	 *         instance).
	 */
	public ClassType[] getTypeToShow(ClassType[] classTypes) {
		ArrayList<ClassType> classTypesToShow = new ArrayList<ClassType>();

		// A null input gives an empty array, never null.
		if (classTypes != null) {
			// convert only type excluding array
			for (int i = -1; ++i < classTypes.length;) {
				// This is the complement of the array test: any name not ending in "]" counts as a
				// class type. A null name would throw.
				if (!classTypes[i].getName().endsWith("]")) {
					classTypesToShow.add(classTypes[i]);
				}
			}
		}

		return classTypesToShow.toArray(new ClassType[0]);
	}
}
