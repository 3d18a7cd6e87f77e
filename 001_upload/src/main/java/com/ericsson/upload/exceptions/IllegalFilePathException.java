/*
 * Signals that an upload target path is outside the upload folder or unusable.
 */
package com.ericsson.upload.exceptions;

public class IllegalFilePathException extends Exception {

	private static final long serialVersionUID = -3274907425841190322L;

}
