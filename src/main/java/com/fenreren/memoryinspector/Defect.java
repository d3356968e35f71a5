package com.fenreren.memoryinspector;

/**
 * <b>Runtime exception wrapper.</b><br/>
 */
public class Defect extends RuntimeException {

	/**
	 * <b>Constructor of the Error wrapper.</b><br/>
	 * Create a defect derived from runtime exception.
	 */
	public Defect(String errorMessage, Exception e){
		// Keeps the checked exception as the cause, so its stack trace stays chained.
		super(errorMessage,e);
	}
}
