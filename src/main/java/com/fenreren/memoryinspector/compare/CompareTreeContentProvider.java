/*
 * Builds the instance tree for the heap compare view: top-level elements are class types, and each
 * class type's children are its object instances. The children are chosen by the option picked in
 * the show menu: all instances, instances found only on this side, instances kept on both sides,
 * or kept instances with a changed field. The sides are the static heaps and type lists held by
 * HeapDumpFileCompare, so HeapDumpFileCompare.init must run before any tree is filled. Which side
 * the tree shows is worked out by comparing the controller's heap by reference with
 * HeapDumpFileCompare.oldHeap.
 */
package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.OutLineTreeContentProvider;

import java.util.ArrayList;

import org.eclipse.jface.viewers.Viewer;

public class CompareTreeContentProvider extends OutLineTreeContentProvider {
	
	/**
	 * Show menu option: 0 is all instances, 1 is instances missing from the other heap, 2 is
	 * instances in both heaps, and any other value is instances in both heaps with at least one
	 * differing field value.
	 */
	int indexOfSelectedActionInShowMenu = 0;

	public CompareTreeContentProvider(int[] timeStampIntervaltoDisplay,
			int sortColumnIndex, int sortDirection, CompareController controller) {
		super(timeStampIntervaltoDisplay, sortColumnIndex, sortDirection, controller);
	}
	
	/**
	 * Read on every getChildren call, so a new option only shows once the viewer asks for the
	 * children again.
	 */
	public void setIndexOfSelectedActionInShowMenu(int index){
		indexOfSelectedActionInShowMenu = index;
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		// The heap this tree shows decides which heap is the counterpart: the old heap is checked
		// against the new one, and the new heap against the old one.
		HeapDump heap = controller.getHeap();
		ClassType classType = (ClassType) parentElement;
		ArrayList<ObjectInstance> instances = classType.getObjectInstances();
		int actionIndex = indexOfSelectedActionInShowMenu;
		String name = classType.getName();
		if (actionIndex == 0)
			return instances.toArray(); 
		else if (actionIndex == 1){	 // view GC instances
			ClassType compareHeapClassType;
			// Reference comparison, so the controller must hold the same HeapDump object that was
			// passed to HeapDumpFileCompare.init.
			if(heap  == HeapDumpFileCompare.oldHeap){
				// A type whose name is not in the new heap at all has lost every instance, so all
				// of them are returned without a per-instance check.
				if (HeapDumpFileCompare.gcTypes.contains(classType)){
					return classType.getObjectInstances().toArray();
				}else{
					compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),name);
					// Instances are matched by getValue. For example, old values a, b, c against
					// new values b, c, d leave only a.
					ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(classType, compareHeapClassType);
				
					return gcInstances.toArray();
				}
			}else {
				// Mirror of the old-heap case: a type absent from the old heap has only new
				// instances, and otherwise new values d from the example above are returned.
				if (HeapDumpFileCompare.newTypes.contains(classType)){
					return classType.getObjectInstances().toArray();
				}else{
					compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),name);
					ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(classType, compareHeapClassType);
					return newInstances.toArray();
				}
				
			}		
		
		}else if (actionIndex == 2){ // persistent instances			
			ClassType compareHeapClassType;
			if(heap  == HeapDumpFileCompare.oldHeap){
				compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),name);
			}else{
				compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),name);
			}
			// Keeps the instances of this side whose value also appears in the counterpart, such
			// as b and c in the example above.
			ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare.getPersistentInstances(classType,compareHeapClassType);
			return persistentsInstances.toArray();
		}else {	// persistent instances with changed fields
			ClassType compareHeapClassType;
			if(heap  == HeapDumpFileCompare.oldHeap){
				compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),name);
			}else{
				compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),name);
			}
			ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare.getPersistentInstances(classType,compareHeapClassType);
			int j =-1;
			int persistentsInstancesCount = persistentsInstances.size();
			ArrayList<ObjectInstance> persistentsInstancesFieldValueChanged = new ArrayList<ObjectInstance>();
			instancesLoop:
			while(++j < persistentsInstancesCount ){
				ObjectInstance heapInstance = persistentsInstances.get(j);		
				String instanceId = heapInstance.getValue();
				// The same object on the other side, found by its value.
				ObjectInstance compareInstance = HeapDumpFileCompare.getInstanceById(compareHeapClassType.getObjectInstances(),instanceId);
				// The first pass starts from the class's static fields, so a differing static
				// value marks every persistent instance of the type as changed.
				ArrayList<Instance> heapInstanceFields = classType.getStaticFields();
				ArrayList<String> heapInstanceFieldNames = classType.getStaticFieldsNames();
				ArrayList<Instance> compareHeapInstanceFields = compareHeapClassType.getStaticFields();	
				ArrayList<String> compareHeapInstanceFieldsNames = compareHeapClassType.getStaticFieldsNames();
				// first pass compares the static fields, second pass the instance fields
				int m =-1;
				while(++m < 2){
					int k =-1;
					while(++k < heapInstanceFields.size()){
						String heapInstanceFieldName = heapInstanceFieldNames.get(k);
						int l =-1;
						while(++l < compareHeapInstanceFields.size()){
							String compareHeapInstanceFieldsName = compareHeapInstanceFieldsNames.get(l);
							// Fields are paired by name and not by position, so reordered or added
							// fields do not cause false matches.
							if(heapInstanceFieldName.equals(compareHeapInstanceFieldsName)){
								String heapInstanceFieldValue = heapInstanceFields.get(k).getValue();
								String compareHeapInstanceFieldValue = compareHeapInstanceFields.get(l).getValue();
								// Values are compared as strings from getValue.
								if ( !heapInstanceFieldValue.equals(compareHeapInstanceFieldValue) ){
									persistentsInstancesFieldValueChanged.add(heapInstance);
									// one changed field is enough: go on with the next instance
									continue instancesLoop; 
								}
							}
						}
					}
					// Switches the four lists to the per-instance fields for the second pass, so
					// the static lists are never compared twice.
					heapInstanceFields = heapInstance.getFields();
					heapInstanceFieldNames = heapInstance.getFieldsNames();
					compareHeapInstanceFields = compareInstance.getFields();	
					compareHeapInstanceFieldsNames = compareInstance.getFieldsNames();
				}
			}
			// An instance appears at most once, because the labelled continue moves on to the next
			// instance after the first difference.
			return persistentsInstancesFieldValueChanged.toArray();
		}
	}

	@Override
	public Object getParent(Object element) {
		// Children are never asked for their parent because the tree has only class types with
		// instances under them.
		return null; // only one level
	}

	@Override
	public boolean hasChildren(Object element) {
		// Only the instance count of the class is checked, so a type can show an expander even
		// when the selected option filters every child out.
		if (element instanceof ClassType){
			ClassType classType = (ClassType) element;
			int instanceCount = classType.getObjectInstances().size();
			if (instanceCount > 0){
				return true;
			}else{
				return false;
			}
		
		}else{
			return false;
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Input must be a ClassType array, and the cast fails for any other input.
		HeapDump heap = controller.getHeap();
		ClassType[] classTypes = (ClassType[]) inputElement;	
		int i = -1;
		int classTypesCount = classTypes.length;
		// Held at 0 here, so the first branch returns the input array as given.
		int showInstancesComboIndex = 0;
		ArrayList<ClassType> classTypesFiltered = new ArrayList<ClassType>();
		
		if (showInstancesComboIndex == 0){ // All instances
			return classTypes;

		}else if (showInstancesComboIndex == 1){	 // GC or NewInstances
			ClassType classType, compareHeapClassType;
			String name;
			if(heap  == HeapDumpFileCompare.oldHeap){
				while(++i < classTypesCount){
					classType = classTypes[i];
					// Types missing from the other heap are kept only when they have at least one
					// instance.
					if (HeapDumpFileCompare.gcTypes.contains(classType)){
						if(classType.getObjectInstances().size()>0)
							classTypesFiltered.add(classType);
					}else{
						name = classType.getName();
						compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),name);
						ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(classType, compareHeapClassType);
						// Otherwise a type is kept only if at least one instance has no
						// counterpart with the same value in the new heap.
						if(gcInstances.size()>0) // class type with GC instances
							classTypesFiltered.add(classType);		
					}
				}
				
				classTypes = classTypesFiltered.toArray(new ClassType[0]);
				return classTypes;
			
			}else {
				while(++i < classTypesCount){
					classType = classTypes[i];
					if (HeapDumpFileCompare.newTypes.contains(classType)){
						if(classType.getObjectInstances().size()>0)
							classTypesFiltered.add(classType);
					}else{
						name = classType.getName();
						compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),name);
						ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(classType, compareHeapClassType);
						if(newInstances.size()>0) // class type with new instances
							classTypesFiltered.add(classType);		
					}
				}	
			}
			
			classTypes = classTypesFiltered.toArray(new ClassType[0]);
			return classTypes;
		
		}else if (showInstancesComboIndex == 2){	 // PersistentInstances
			ClassType classType, compareHeapClassType;
			String name;
			while(++i < classTypesCount){
				classType = classTypes[i];
				// Only types present in both heaps can have persistent instances. Both versions
				// are looked up by name, whichever heap this tree shows.
				if (!HeapDumpFileCompare.gcTypes.contains(classType) && !HeapDumpFileCompare.newTypes.contains(classType)){
					name = classType.getName();
					compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),name);
					ClassType compareHeapClassType2 = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),name);
					// Persistent instances come from the old heap's version of the type and are
					// matched against the new heap's version.
					ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare.getPersistentInstances(compareHeapClassType,compareHeapClassType2);
					if(persistentsInstances.size()>0) // class type with persistent instances
						classTypesFiltered.add(classType);
				}
			}
			classTypes = classTypesFiltered.toArray(new ClassType[0]);
			return classTypes;
		}else{ // persistent instances with changed fields. An object can change one of its fields only if it is not new or GCed
			ClassType classType, compareHeapClassType;
			String name;
			classTypesLoop:
			while(++i < classTypesCount){
				classType = classTypes[i];
				if (!HeapDumpFileCompare.gcTypes.contains(classType) && !HeapDumpFileCompare.newTypes.contains(classType)){
					name = classType.getName();
					compareHeapClassType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),name);
					ClassType compareHeapClassType2 = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),name);
					ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare.getPersistentInstances(compareHeapClassType,compareHeapClassType2);
					int j =-1;
					int persistentsInstancesCount = persistentsInstances.size();
					while(++j < persistentsInstancesCount){
						ObjectInstance instance = persistentsInstances.get(j);
						String instanceId = instance.getValue();
						ObjectInstance oldHeapInstance = HeapDumpFileCompare.getInstanceById(compareHeapClassType.getObjectInstances(),instanceId);
						ObjectInstance newHeapInstance = HeapDumpFileCompare.getInstanceById(compareHeapClassType2.getObjectInstances(),instanceId);
						// Same two-pass comparison as in getChildren, first the static fields and
						// then the fields of the old and new copies of each instance.
						ArrayList<Instance> oldHeapFields = compareHeapClassType.getStaticFields();
						ArrayList<String> oldHeapFieldNames = compareHeapClassType.getStaticFieldsNames();
						ArrayList<Instance> newHeapFields = compareHeapClassType2.getStaticFields();	
						ArrayList<String> newHeapFieldNames = compareHeapClassType2.getStaticFieldsNames();
						// first pass compares the static fields, second pass the instance fields
						int m =-1;
						while(++m < 2){
							int k =-1;
							while(++k < oldHeapFields.size()){
								String oldHeapStaticFieldName = oldHeapFieldNames.get(k);
								int l =-1;
								while(++l < newHeapFields.size()){
									String newHeapStaticFieldName = newHeapFieldNames.get(l);
									if(oldHeapStaticFieldName.equals(newHeapStaticFieldName)){
										String oldHeapStaticFieldValue = oldHeapFields.get(k).getValue();
										String newHeapStaticFieldValue = newHeapFields.get(l).getValue();
										// A single differing field in any persistent instance
										// keeps the type, and the labelled continue goes straight
										// to the next type.
										if ( !oldHeapStaticFieldValue.equals(newHeapStaticFieldValue) ){
											classTypesFiltered.add(classType);
											continue classTypesLoop;
										}
									}
								}
							}
							oldHeapFields = oldHeapInstance.getFields();
							oldHeapFieldNames = oldHeapInstance.getFieldsNames();
							newHeapFields = newHeapInstance.getFields();	
							newHeapFieldNames = newHeapInstance.getFieldsNames();
						}
						
					}
				}
			}			
			classTypes = classTypesFiltered.toArray(new ClassType[0]);
			return classTypes ;
		}
	}

	@Override
	public void dispose() {
		//Nothing to do here		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		//Nothing to do here		
	}
}
