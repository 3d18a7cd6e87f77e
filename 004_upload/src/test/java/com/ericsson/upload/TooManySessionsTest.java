/*
 * Runs the shared test that a session limit of zero gives 429.
 */
package com.ericsson.upload;

import com.ericsson.upload.test.TooManySessions;

public class TooManySessionsTest extends TooManySessions {
}
