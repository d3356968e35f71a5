/*
 * Static helpers that reorder an array in place with Arrays.sort, each with an anonymous
 * Comparator that first gets an ascending result from one key and then negates it when the
 * direction argument equals SWT.UP, so SWT.UP gives descending order and any other value gives
 * ascending. Callers pass the array they will display and read the new order from that same array.
 * Because Arrays.sort on objects is stable, elements that compare equal keep their incoming
 * relative order.
 */
package com.fenreren.memoryinspector.model;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;

public class SorterManager {
	
	/**
	 * Orders instances by getValueId. For example, ids 5 and 2 give 1, so ascending puts 2 first,
	 * while SWT.UP negates this to -1 and puts 5 first.
	 */
	public static void sortObjectInstanceByID(final ObjectInstance[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ObjectInstance>() {

			@Override
			public int compare(ObjectInstance o1, ObjectInstance o2) {
				int result = 0;
				int o1ID = o1.getValueId();
				int o2ID = o2.getValueId();
				if(o1ID == o2ID) {
					result = 0;
				}
				else
					if(o1ID < o2ID)
						result = -1;
					else
						result = 1;
				// Negation happens after the full comparison, so reversing the direction reverses
				// every tie-break as well.
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				
				return result;
			}
		});
	}

	/**
	 * Same three-way comparison as the id sort, keyed on getReferencedInstancesCount.
	 */
	public static void sortObjectInstanceByReferencedInstances(final ObjectInstance[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ObjectInstance>() {

			@Override
			public int compare(ObjectInstance o1, ObjectInstance o2) {
				int result = 0;
				int o1ReferencedInstances = o1.getReferencedInstancesCount();
				int o2ReferencedInstances = o2.getReferencedInstancesCount();
				if(o1ReferencedInstances == o2ReferencedInstances) {
					result = 0;
				}
				else
					if(o1ReferencedInstances < o2ReferencedInstances)
						result = -1;
					else
						result = 1;
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				
				return result;
			}
		});
	}
	
	/**
	 * The interval array is handed unchanged to getReferencedInstances for both classes, so every
	 * comparison in one sort uses the same interval.
	 */
	public static void sortClassTypeByReferencedInstances(final ClassType[] input , final int sortDirection, final int[] timeStampInterval) {
		Arrays.sort(input, new Comparator<ClassType>() {

			@Override
			public int compare(ClassType o1, ClassType o2) {
				int result = 0;
				int o1ReferencedInstances = o1.getReferencedInstances(timeStampInterval);
				int o2ReferencedInstances = o2.getReferencedInstances(timeStampInterval);
				if(o1ReferencedInstances == o2ReferencedInstances) {
					result = 0;
				}
				else
					if(o1ReferencedInstances < o2ReferencedInstances)
						result = -1;
					else
						result = 1;
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				
				return result;
			}
		});
	}
	
	

	/**
	 * Compares getTotalInstancesSize only, so classes with equal totals keep their input order.
	 */
	public static void sortClassTypeByTotalInstancesSize(final ClassType[] input , final int sortDirection, final int[] timeStampIntervalInstances) {
		Arrays.sort(input, new Comparator<ClassType>() {

			@Override
			public int compare(ClassType o1, ClassType o2) {
				int result = 0;
				int o1TotalSize = o1.getTotalInstancesSize();
				int o2TotalSize = o2.getTotalInstancesSize();
				if(o1TotalSize == o2TotalSize) {
					result = 0;
				}
				else
					if(o1TotalSize < o2TotalSize)
						result = -1;
					else
						result = 1;
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				
				return result;
			}
		});
	}
	
	/**
	 * Uses the sign of the owner difference rather than an explicit three-way test. For example,
	 * owners 3 and 7 give -4, placing owner 3 first unless the direction is SWT.UP.
	 */
	public static void sortObjectInstanceByOwner(final ObjectInstance[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ObjectInstance>() {

			@Override
			public int compare(ObjectInstance o1, ObjectInstance o2) {
				int result = 0;
				int owner1ID = o1.getOwner();
				int owner2ID = o2.getOwner();
				result = owner1ID - owner2ID;
				
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				
				return result;
			}
		});
	}
	
	/**
	 * String keys compare lexicographically and case-sensitively, so "Zeta" sorts before "alpha".
	 * A null method name on the first element makes compareTo throw NullPointerException.
	 */
	public static void sortObjectInstanceByMethodCreator(final ObjectInstance[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ObjectInstance>() {

			@Override
			public int compare(ObjectInstance o1, ObjectInstance o2) {
				int result = 0;
				String o1CreateInMethod = o1.getCreatedInMethod();
				String o2CreateInMethod = o2.getCreatedInMethod();
				result = o1CreateInMethod.compareTo(o2CreateInMethod);
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}
	
	/**
	 * Same string comparison as the method-creator sort, keyed on getCreatedInThread.
	 */
	public static void sortObjectInstanceByThread(final ObjectInstance[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ObjectInstance>() {

			@Override
			public int compare(ObjectInstance o1, ObjectInstance o2) {
				int result = 0;
				String o1CreateInThread = o1.getCreatedInThread();
				String o2CreateInThread = o2.getCreatedInThread();
				result = o1CreateInThread.compareTo(o2CreateInThread);
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}
	
	/**
	 * Orders instances by the string from getType, with the same case-sensitive ordering as the
	 * other string sorts.
	 */
	public static void sortObjectInstanceByType(final ObjectInstance[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ObjectInstance>() {

			@Override
			public int compare(ObjectInstance o1, ObjectInstance o2) {
				int result = 0;
				String o1Type = o1.getType();
				String o2Type = o2.getType();
				result = o1Type.compareTo(o2Type);
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}
	
	
	
	
	/**
	 * Orders classes alphabetically by getName.
	 */
	public static void sortClassTypeByName(final ClassType[] input , final int sortDirection) {
		Arrays.sort(input, new Comparator<ClassType>() {

			@Override
			public int compare(ClassType o1, ClassType o2) {
				int result = 0;
				String o1Name = o1.getName();
				String o2Name = o2.getName();
				result = o1Name.compareTo(o2Name);
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}
	
	/**
	 * The key is the length of the array returned for the interval, so it is rebuilt on every
	 * comparison.
	 */
	public static void sortClassTypeByInstancesCount(final ClassType[] input , final int sortDirection, final int[] timeStampInterval) {
		Arrays.sort(input, new Comparator<ClassType>() {

			@Override
			public int compare(ClassType o1, ClassType o2) {
				int result = 0;
				int value1 = o1.getTimeStampIntervalInstances(timeStampInterval).length;
				int value2 = o2.getTimeStampIntervalInstances(timeStampInterval).length;
				// Equal counts fall back to the class name. For example, two classes with 4
				// instances each sort alphabetically, and both keys reverse together under SWT.UP.
				if(value1 == value2) {
					result = o1.getName().compareTo(o2.getName());
				}
				else
					if(value1<value2)
						result = -1;
					else
						result = 1;
				if (sortDirection == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}
	
	/**
	 * Plain lexicographic string sort whose only difference from natural order is the SWT.UP
	 * reversal.
	 */
	public static void sortStringArray(String[] input , final int direction) {
		Arrays.sort(input, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				int result = o1.compareTo(o2);
				if (direction == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}

	/**
	 * Sorts a mixed array of classes and instances, comparing a class name with an instance's
	 * getValue string whenever the two kinds meet.
	 */
	public static void sortClassTypeAndInstanceArray(Object[] input , final int direction) {
		Arrays.sort(input, new Comparator<Object>() {
			
			
			@Override
			public int compare(Object o1, Object o2) {
				int result = 0;
				if(o1 instanceof ClassType && o2 instanceof ClassType) {
					result = ((ClassType)o1).getName().compareTo(((ClassType)o2).getName());
				}
				else
					if(o1 instanceof ClassType && o2 instanceof ObjectInstance) {
						result = ((ClassType)o1).getName().compareTo(((ObjectInstance)o2).getValue());
					}
					else
						if(o1 instanceof ObjectInstance && o2 instanceof ClassType) {
							result = ((ObjectInstance)o1).getValue().compareTo(((ClassType)o2).getName());
						}
						else
						{
							// Any pair not matched above is cast to ObjectInstance, so an element
							// of another type throws ClassCastException here.
							int o1ID = ((ObjectInstance)o1).getValueId();
							int o2ID = ((ObjectInstance)o2).getValueId();
							if(o1ID == o2ID)
								result = 0;
							else if(o1ID < o2ID)
								result = -1;
							else
								result = 1;
						}
				if (direction == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}

	/**
	 * Like the mixed sort above, but instances contribute getType, so a class sits next to
	 * instances whose type string equals its name.
	 */
	public static void sortClassTypeAndInstanceByTypeName(Object[] input , final int direction) {
		Arrays.sort(input, new Comparator<Object>() {
			
			
			@Override
			public int compare(Object o1, Object o2) {
				int result = 0;
				if(o1 instanceof ClassType && o2 instanceof ClassType) {
					result = ((ClassType)o1).getName().compareTo(((ClassType)o2).getName());
				}
				else
					if(o1 instanceof ClassType && o2 instanceof ObjectInstance) {
						result = ((ClassType)o1).getName().compareTo(((ObjectInstance)o2).getType());
					}
					else
						if(o1 instanceof ObjectInstance && o2 instanceof ClassType) {
							result = ((ObjectInstance)o1).getType().compareTo(((ClassType)o2).getName());
						}
						else
							result = ((ObjectInstance)o1).getType().compareTo(((ObjectInstance)o2).getType());
				if (direction == SWT.UP) {
					result =  - result;
				}
				return result;
			}
		});
	}
}
