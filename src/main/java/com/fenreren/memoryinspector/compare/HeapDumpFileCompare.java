/*
 * Creates the heap merge viewer for the compare framework and keeps the two compared heaps, along
 * with their type differences, in static fields that the tree providers read. The static helpers
 * match class types by name and instances by their getValue string. Each helper uses nested linear
 * scans, so the cost grows with the product of the two pool sizes.
 */
package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class HeapDumpFileCompare implements IViewerCreator {
	
	/**
	 * Shared by every viewer and tree in the process, so a second comparison replaces the first
	 * one's state. Set only by init.
	 */
	public static HeapDump oldHeap, newHeap;
	public static ArrayList<ClassType> gcTypes,newTypes;

	public Viewer createViewer(Composite parent, CompareConfiguration config) {

		return newHeapDumpFileMergeViewer(parent, config);

	}

	private Viewer newHeapDumpFileMergeViewer(Composite parent, CompareConfiguration config) {

		return new HeapDumpFileMergeViewer(parent, config);
	}
	
	/**
	 * The heaps must be assigned before the type lists are built, because getDiffTypes reads both
	 * of them. gcTypes holds the old types missing from the new heap, and newTypes holds the
	 * reverse.
	 */
	public static void init(HeapDump oldHeapDump, HeapDump newHeapDump){
		oldHeap = oldHeapDump;
		newHeap = newHeapDump;
		gcTypes = HeapDumpFileCompare.getDiffTypes(oldHeap.getClassTypes(), newHeap.getClassTypes());
		newTypes = HeapDumpFileCompare.getDiffTypes(newHeap.getClassTypes(), oldHeap.getClassTypes());
	
	}
	
	/**
	 * Returns the types of the first pool whose name appears nowhere in the second, in first-pool
	 * order. An empty second pool returns every type.
	 */
	public static ArrayList<ClassType> getDiffTypes(ClassType[] classTypesPool1, ClassType[] classTypesPool2){
		ArrayList<ClassType> diffTypes = new ArrayList<ClassType>();
		int i =-1;
		while(++i < classTypesPool1.length){
			ClassType classType = classTypesPool1[i];
			boolean typeFound = false;
			int j =-1;
			while(++j < classTypesPool2.length){
				if(classType.getName().equals(classTypesPool2[j].getName())){
					typeFound = true;
					break;
				}
			}
			if (!typeFound) diffTypes.add(classType);
		}
		return diffTypes;
	}
	
	/**
	 * A type is added once for each name match in the second pool, so duplicate names give
	 * duplicate entries.
	 */
	public ArrayList<ClassType> getUnchangedClassTypes(ClassType[] classTypesPool1, 
			ClassType[] classTypesPool2, String typeCategory){
		ArrayList<ClassType> unchangedTypes = new ArrayList<ClassType>();
		int i =-1;
		while(++i < classTypesPool1.length){
			ClassType classType = classTypesPool1[i];
			int j =-1;
			while(++j < classTypesPool2.length){
				if(classType.getName().equals(classTypesPool2[j].getName())){
					unchangedTypes.add(classType);
				}
			}
		}
		return unchangedTypes;
	}
	
	/**
	 * Returns the first class's instances that have no instance with an equal value in the second
	 * class. Both class types must be non-null.
	 */
	public static ArrayList<ObjectInstance> getDiffInstances(ClassType classType1, ClassType classType2){
		ArrayList<ObjectInstance> instancesPool1 = classType1.getObjectInstances();
		ArrayList<ObjectInstance> instancesPool2 = classType2.getObjectInstances();
		ArrayList<ObjectInstance> diffInstances = new ArrayList<ObjectInstance>();
		int i =-1;
		while(++i < instancesPool1.size()){
			ObjectInstance instance = instancesPool1.get(i);
			boolean instanceFound = false;
			int j =-1;
			while(++j < instancesPool2.size()){
				if(instance.getValue().equals(instancesPool2.get(j).getValue())){
					instanceFound = true;
					break;
				}
			}
			if (!instanceFound) diffInstances.add(instance);
		}
		return diffInstances;
	}
	
	
	/**
	 * The break adds each first-pool instance at most once, even when the second pool repeats its
	 * value.
	 */
	public static ArrayList<ObjectInstance> getPersistentInstances(ClassType classType1, ClassType classType2){
		ArrayList<ObjectInstance> instancesPool1 = classType1.getObjectInstances();
		ArrayList<ObjectInstance> instancesPool2 = classType2.getObjectInstances();
		ArrayList<ObjectInstance> persistentInstances = new ArrayList<ObjectInstance>();
		int i =-1;
		while(++i < instancesPool1.size()){
			ObjectInstance instance = instancesPool1.get(i);
			int j =-1;	
			while(++j < instancesPool2.size()){
				if(instance.getValue().equals(instancesPool2.get(j).getValue())){
					persistentInstances.add(instance);
					break;
				}
			}
			
		}
		return persistentInstances;
	}
	
	/**
	 * Returns the first type with the exact name, or null when no type has it.
	 */
	public static ClassType getTypeByName(ClassType[] classTypePool, String name){
		int i=-1;
		while(++i <classTypePool.length ){
			if (classTypePool[i].getName().equals(name)){
				return classTypePool[i];
			}
		}
		return null;
	}

	/**
	 * Returns the first instance whose value equals the id, or null when none does.
	 */
	public static ObjectInstance getInstanceById(ArrayList<ObjectInstance> instancesPool, String id){
		int i=-1;
		while(++i <instancesPool.size() ){
			if (instancesPool.get(i).getValue().equals(id)){
				return instancesPool.get(i);
			}
		}
		return null;
	}

}
