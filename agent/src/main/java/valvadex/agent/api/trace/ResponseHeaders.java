/*
 * Declares one method that returns the response header names as a raw Enumeration.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface ResponseHeaders {
	/**
	 * get responseHeaders names
	 */
	public Enumeration getResponseHeaderNames();
}
