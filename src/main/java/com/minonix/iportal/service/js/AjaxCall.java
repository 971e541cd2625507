/*
 * Performs HTTP requests for page JavaScript. call parses the JSON in the request parameter into a
 * Request, and buildRequest turns it into an Apache HttpClient GET or POST that carries the
 * WebView cookies for that URL. The reply is wrapped in a Response, whose JSON becomes the data of
 * a JsCall.Result. Synchronous requests return that Result directly, while asynchronous ones run
 * through AsyncUtil and deliver it through the callback. Any parsing, encoding or network failure
 * becomes an ERROR result carrying the exception message.
 */
package com.minonix.iportal.service.js;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AjaxCall implements JsCall {

	public JsCall.Result call(WebView webView, String action, Map<String, String> params, final JsCall.Callback callback) {
		String josnRequest = params.get("request");
		Result result;
		try {
			Request request = new Request(josnRequest);
			final HttpUriRequest req = buildRequest(request);
			final HttpClient client = getClient();
			// When async is true the request is executed inside an AsyncUtil task, and that task
			// sends either a SUCCESS or an ERROR Result through the callback.
			if (request.async) {
				AsyncUtil.execute(new Runnable() {
					public void run() {
						JsCall.Result result = null;
						try {
							HttpResponse resp = client.execute(req);
							Response response = new Response(resp);
							result = new JsCall.Result(JsCall.Result.SUCCESS, "", new JSONObject(response.toString()));
							callback.sendResult(result);
						} catch (Exception e) {
							result = new JsCall.Result(JsCall.Result.ERROR, e.getMessage(), null);
							callback.sendResult(result);
						}
					}
				});
				// Returning null means there is no immediate result; JsInterface.exec turns it
				// into an empty string, and the page waits for the callback instead.
				result = null;
			} else {
				HttpResponse resp = client.execute(req);
				Response response = new Response(resp);
				result = new JsCall.Result(JsCall.Result.SUCCESS, "", new JSONObject(response.toString()));
			}
		} catch (Exception e) {
			// Covers the setup of both paths and the whole synchronous path, for example a missing
			// url key in the JSON or an unknown charset name.
			result = new JsCall.Result(JsCall.Result.ERROR, e.getMessage(), null);
		}
		return result;
	}

	/**
	 * Only the exact uppercase strings POST and GET are recognised. Headers, including the Cookie
	 * header added by Request.parse, are copied with setHeader, so each name carries one value.
	 */
	HttpUriRequest buildRequest(Request request) throws Exception {
		HttpUriRequest r = null;
		String method = request.method;
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(request.url);
			r = post;
			Map<String, String> headers = request.headers;
			for (Iterator<?> iter = headers.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				post.setHeader(key, headers.get(key));
			}
			// The body is encoded with the charset the page supplied, so a request with charset
			// UTF-8 sends UTF-8 bytes whatever the device default is.
			HttpEntity entity = new ByteArrayEntity(request.body.getBytes(request.charset));
			post.setEntity(entity);

		} else if ("GET".equals(method)) {
			HttpGet get = new HttpGet(request.url);
			Map<String, String> headers = request.headers;
			for (Iterator<?> iter = headers.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				get.setHeader(key, headers.get(key));
			}
			r = get;
		}
		return r;
	}

	HttpClient getClient() {
		return SeuHttpClient.getClient().getHttpClient();
	}

	/**
	 * Holds one request decoded from the page's JSON. Every key is read with getString,
	 * getJSONObject or getBoolean, so a missing url, method, headers, async, body or charset
	 * throws JSONException and aborts the call.
	 */
	private class Request {
		private String url;
		private String method;
		private Map<String, String> headers;
		private String body;
		private boolean async;
		private String charset;

		Request(String request) throws JSONException {
			this.parse(request);
		}

		private void parse(String request) throws JSONException {
			JSONObject json = new JSONObject(request);
			this.url = json.getString("url");
			this.method = json.getString("method");
			headers = new HashMap<String, String>();
			CookieManager cookieManager = SeuMobileUtil.getCookieManager();
			String cookieString = cookieManager.getCookie(url);
			// The cookie is stored before the page's headers are copied, so a Cookie entry in the
			// JSON headers replaces the one taken from the cookie manager.
			headers.put("Cookie", cookieString);

			JSONObject jsonHeaders = json.getJSONObject("headers");
			for (Iterator<?> iter = jsonHeaders.keys(); iter.hasNext();) {
				String key = (String) iter.next();
				headers.put(key, jsonHeaders.getString(key));
			}
			this.async = json.getBoolean("async");
			this.body = json.getString("body");
			this.charset = json.getString("charset");
		}
	}

	/**
	 * 
	 * <pre>
	 {  
	   status: 400, // a.status  
	   statusLine: "HTTP/1.1 400 Bad Request",  
	   headers: {    
	     "Server": "nginx/6.6.0",    
	     "Date": "Tue, 22 May 2012 09:47:21 GMT",    
	     "Content-Type": "text/html; charset=utf-8",    
	     "Content-Length": "1072",    
	     "Connection": "keep-alive",    
	     "Vary": "Accept-Encoding",    
	   },   
	   body: '&lt;!DOCTYPE html PUBLIC "-//W3C//DTD XHTML 1.0 Transitional//EN"... &gt;'  
	 } 
	 * </pre>
	 */
	private class Response {
		private int status;
		private String statusLine;
		private String statusText;
		private JSONObject headers;
		private String body;

		Response(HttpResponse resp) throws ParseException, IOException {
			headers = new JSONObject();
			status = resp.getStatusLine().getStatusCode();
			statusLine = resp.getStatusLine().toString();
			// Takes everything after the second space. For HTTP/1.1 400 Bad Request the first
			// space is at index 8 and the second at 12, so the text from index 13 is Bad Request.
			statusText = statusLine.substring(statusLine.indexOf(" ", statusLine.indexOf(" ") + 1) + 1);
			Header[] hs = resp.getAllHeaders();
			// JSONObject.put overwrites, so when a header name repeats, only its last value is
			// kept.
			for (Header header : hs) {
				try {
					headers.put(header.getName(), header.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			HttpEntity entity = resp.getEntity();
			body = EntityUtils.toString(entity);
		}

		@Override
		public String toString() {
			JSONObject json = new JSONObject();
			try {
				json.put("statusLine", statusLine);
				json.put("status", status);
				json.put("statusText", statusText);
				json.put("headers", headers);
				json.put("body", body);
			} catch (JSONException e) {
			}
			return json.toString();
		}
	}
}
