/*
 * Signals that a request body could not be decoded from base64.
 */
package com.ericsson.upload.exceptions;

public class DecodeBase64Exception extends Exception {

	private static final long serialVersionUID = -6478103240793648270L;

}
