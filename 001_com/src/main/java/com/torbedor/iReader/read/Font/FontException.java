package com.torbedor.iReader.read.Font;

/**
 * Thrown when a font file cannot be read or its name cannot be decoded.
 */
public class FontException extends Exception {

	public FontException(String message) {
		super(message);
	}

	public FontException(String message, Throwable cause) {
		super(message, cause);
	}
}
