/*
 * Routes every reply of android-async-http's JsonHttpResponseHandler into two callbacks. A JSON
 * object reaches onSuccess, while arrays, text, empty bodies and errors all end in onFailure with
 * a null object; each default only logs under the request path. handleMessage and postRunnable
 * work together to hold back onFinish until the parsed result has been delivered. Both flags are
 * read and written only inside handleMessage and the wrapped runnables.
 */
package com.minonix.iportal.http;

import android.os.Message;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;

import java.net.URI;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端接口的应答处理：应答为 {result:"1"|"0", data, reason}。
 * 子类只需处理 onSuccess(JSONObject) 与 onFailure(JSONObject)：不是 JSON 对象的应答
 * （空应答、网页、数组）都交给 onFailure(statusCode, headers, throwable, null)。
 * onFinish 总在 onSuccess/onFailure 之后。
 */
public class SudyJsonHttpResponseHandler extends JsonHttpResponseHandler {

	// The library parses a reply on a thread of its own and posts the result later, so its finish
	// message can arrive first; onFinish then waits for the result.
	private boolean parsing;
	/**
	 * Set when FINISH_MESSAGE arrives while a parse is pending. The wrapped runnable clears it and
	 * calls onFinish itself.
	 */
	private boolean finishWaiting;

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		SeuLogUtil.debug(logTag(), response);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONObject errorResponse) {
		SeuLogUtil.error(logTag(), errorResponse, throwable, headers, statusCode);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		// A JSON array is reported as a failure with a JSONException, so subclasses only ever see
		// objects or null.
		onFailure(statusCode, headers, new JSONException(
				"Response is a JSON array, not an object"), (JSONObject) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONArray errorResponse) {
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		// Text that is not JSON lands here, including the empty string that parseResponse returns
		// for a body with no content. It is logged and then forwarded with a null object.
		SeuLogUtil.debug(logTag(), "not json: " + responseString);
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}

	/**
	 * A body without content parses to null, which the library cannot dispatch; it is handed on
	 * as an empty text, which ends in onFailure.
	 */
	@Override
	protected Object parseResponse(byte[] responseBody) throws JSONException {
		Object result;
		try {
			result = super.parseResponse(responseBody);
		} catch (RuntimeException e) {
			// A RuntimeException thrown while parsing becomes a JSONException, which the library's
			// parse step reports through the failure callbacks instead of letting it escape.
			throw new JSONException(e.toString());
		}
		// For example, a 200 reply with an empty body parses to null, and returning "" sends it on
		// to the string onFailure.
		return result == null ? "" : result;
	}

	@Override
	protected void handleMessage(Message message) {
		// Only success and failure messages lead to a parse, so they decide whether a deferred
		// result is on its way.
		if (message.what == SUCCESS_MESSAGE || message.what == FAILURE_MESSAGE) {
			Object[] response = (Object[]) message.obj;
			// In the library's message array, response[0] is the status code and response[2] the
			// body. A 204 success or a failure without a body is dispatched without a parse, so
			// finish need not wait.
			if (response != null && response.length > 2) {
				// the library parses every success but 204, and every failure that has a body
				parsing = message.what == SUCCESS_MESSAGE ? !Integer.valueOf(204).equals(response[0])
						: response[2] != null;
			}
		} else if (message.what == FINISH_MESSAGE && parsing) {
			// Returning without calling super holds the finish back. For example, success 200 sets
			// parsing true, FINISH arrives first and sets finishWaiting, and the result runnable
			// then delivers onSuccess and calls onFinish.
			finishWaiting = true;
			return;
		}
		super.handleMessage(message);
	}

	@Override
	protected void postRunnable(final Runnable runnable) {
		if (runnable == null) {
			// A null runnable is dropped without posting, so it never clears parsing.
			return;
		}
		super.postRunnable(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} finally {
					// Cleared in finally, so a subclass callback that throws still releases a
					// waiting onFinish before the exception propagates.
					parsing = false;
					if (finishWaiting) {
						finishWaiting = false;
						onFinish();
					}
				}
			}
		});
	}

	private String logTag() {
		URI uri = getRequestURI();
		// Uses the request path as the log tag, or "http" while no request URI is known.
		return uri == null ? "http" : uri.getPath();
	}
}
