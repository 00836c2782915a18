package com.draleto.heapdetective.client;

import org.xml.sax.SAXException;

/**
 * Exception for times when a command and response tag don't match.
 *
 */
public class ResponseTagMismatchException extends SAXException {

	/**
	 * Fixed so serialized forms stay compatible across changes to this class.
	 */
	private static final long serialVersionUID = -496614593550269279L;

	/**
	 * Nullary constructor
	 */
	public ResponseTagMismatchException() {
		super();
	}

	/**
	 * @param e the cause
	 */
	public ResponseTagMismatchException(Exception e) {
		// As a SAXException, it passes through the parse calls and the throws clause of
		// issueCommand.
		super(e);
	}

	/**
	 * @param message the detail message
	 * @param e the cause
	 */
	public ResponseTagMismatchException(String message, Exception e) {
		super(message, e);
	}

	/**
	 * @param message the detail message
	 */
	public ResponseTagMismatchException(String message) {
		super(message);
	}
}
