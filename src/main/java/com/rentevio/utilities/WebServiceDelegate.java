/*
 * Callbacks for a web service call's success, failure body or error text, each given the caller's
 * tag.
 */
package com.rentevio.utilities;

import org.json.JSONObject;

public interface WebServiceDelegate {
	public void callSuccess(Object result, Object tag) throws Exception;
	public void callFail(JSONObject result, Object tag);
	public void callError(String error, Object tag);
}
