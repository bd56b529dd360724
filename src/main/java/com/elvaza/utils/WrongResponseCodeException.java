package com.elvaza.utils;

import java.io.IOException;

/**
 * Thrown when a server answers with an HTTP code outside 2xx.
 */
public class WrongResponseCodeException extends IOException {
	private static final long serialVersionUID = 1L;

	public WrongResponseCodeException(String message) {
		super(message);
	}
}
