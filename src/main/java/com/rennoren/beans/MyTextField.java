package com.rennoren.beans;

import java.awt.TextField;

/** 
 * This is a sub-class of TextField which is non-focusable.
 */

public class MyTextField extends TextField {
	
	/**
	 * Always false, so keyboard focus never lands on this field.
	 */
	public boolean isFocusable () {
		return false;
	}
	
}
