package com.ericsson.cms.service.api.exception;

/**
 * Stand-in for the Neptune service API's request failure.
 */
public class RequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
