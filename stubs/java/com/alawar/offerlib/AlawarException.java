// Stand-in for the Alawar offer library's error type.
package com.alawar.offerlib;

public class AlawarException extends Exception {
	public AlawarException(String message) {
		super(message);
	}
}
