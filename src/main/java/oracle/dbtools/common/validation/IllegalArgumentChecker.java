package oracle.dbtools.common.validation;

import java.util.List;
import java.util.Set;

/**
 * Utility class with several helper functions regarding IllegalArgumentExceptions
 * 
 *
 */
public class IllegalArgumentChecker {
	
	/**
	 * Checks if the arguments are null, empty or composed with whitespace only and throws an IAE if it is.
	 * @param args - objects to check
	 * @throws IllegalArgumentException - if any of them are null, empty ,are composed with whitespace only or are empty collections
	 */
	public static void ifNullOrEmptyThrowIAE(Object... args){
		// Null checks run first, so the type tests below never see a null element and an all-null
		// call fails with the null message.
		ifNullThrowIAE(args); //also check for null arguments
		for (Object argument : args) {
			if(argument instanceof String) {
				// trim() makes a whitespace-only string such as "  " count as empty.
				if(((String)argument).trim().length()==0)
					throw new IllegalArgumentException("the argument cannot be empty"); 
			} else if(argument instanceof List) {
				if(((List<?>)argument).isEmpty()) {
					throw new IllegalArgumentException("the argument cannot be empty");
				}
			} else if(argument instanceof Set) {
				if(((Set<?>)argument).isEmpty()) {
					throw new IllegalArgumentException("the argument cannot be empty");
				}
			}
		}
	}
	
	/**
	 * Checks for null arrays or arrays with various null objects and throws an IAE if it is.
	 * @param args
	 * @throws IllegalArgumentException
	 */
	public static void ifNullThrowIAE(Object... args){
		// This catches an explicit null passed as the whole varargs array.
		if(args==null)
			throw new IllegalArgumentException("the argument should not be null");
		
		for (Object object : args) {
			if(object==null)
				throw new IllegalArgumentException("the argument should not be null"); 
		}
	}
	
	/**
	 * Checks if the given value is not between the established minimum and maximum 
	 * @param value - value to check
	 * @param minimumAllowed - lowest inclusive boundary expected
	 * @param maximumAllowed - highest inclusive boundary expected
	 * @throws IllegalArgumentException - if value is outside of <i>[minimumAllowed, maximumAllowed]</i> range
	 */
	public static void ifOutsideBoundsThrowIAE(int value, int minimumAllowed, int maximumAllowed) {
		// Both bounds are inclusive: for [1, 10], 1 and 10 pass while 0 and 11 throw. If
		// minimumAllowed exceeds maximumAllowed, every value throws.
		if(value<minimumAllowed || value>maximumAllowed)
			throw new IllegalArgumentException("the argument is outside of expected bounds");
	}
}
