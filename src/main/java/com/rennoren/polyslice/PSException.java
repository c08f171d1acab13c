package com.rennoren.polyslice;

/**
 * An exception raised when the PolySlicer encounters problems while
 * slicing a solid.  The "sect" value tells which code section
 * threw it, and toString reports it.
 */

public final class PSException extends Exception {
	/**
	 * Set only by the constructor and reported only through toString.
	 */
	int sect;

	/**
	 * Package-private, so only polyslice code can create these.
	 */
	PSException (int sect) {
		this.sect = sect;
	}

	/** 
	 * Give a message naming the code section noted.
	 * @return A String saying something like "PSException from section 3".
	 */
	public String toString () {
		return "PSException from section " + sect;
	}
}
