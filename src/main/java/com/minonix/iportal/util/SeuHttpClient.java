/*
 * Wraps one shared AsyncHttpClient singleton and sends GET and POST calls through it, optionally
 * gating each request on a login check first. Both factory methods return the same instance and
 * differ only in the timeout and retry settings they apply, so whichever was called last sets them
 * for every caller. When the params ask for login, get and post return a RequestHandleWraper at
 * once. They send the real request only after LoginService calls back, then hand the real handle
 * to the wrapper so later cancel and status calls reach it.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.login.LoginRedirectHandler;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class SeuHttpClient {

	/**
	 * Installed on the client when it is created, so every request it sends follows redirects
	 * through this handler.
	 */
	private static LoginRedirectHandler redirectHandler = new LoginRedirectHandler(
			true);

	private static SeuHttpClient seuHttpClient;

	public static final String CHECH_LOGIN_FIRST = "CHECH_LOGIN_FIRST__";
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	/**
	 * Builds the client on the first call with a 150000 ms timeout and 3 retries 3000 ms apart.
	 * Later calls reapply those values to the existing client, replacing any settings made by
	 * getShortClient.
	 */
	public static SeuHttpClient getClient() {
		if (seuHttpClient == null) {
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			client.setRedirectHandler(redirectHandler);
			client.setMaxRetriesAndTimeout(3, 3000);
			client.setTimeout(150000);
			client.setMaxConnections(50);
			client.setUserAgent(USER_AGENT);
			seuHttpClient = new SeuHttpClient();
			seuHttpClient.client = client;
		} else {
			seuHttpClient.client.setTimeout(150000);
			seuHttpClient.client.setMaxConnections(50);
			seuHttpClient.client.setMaxRetriesAndTimeout(3, 3000);
		}
		return seuHttpClient;
	}
	
	/**
	 * Returns the same shared instance as getClient but sets a 10000 ms timeout and 2 retries.
	 * These stay in force for all users until getClient is next called.
	 */
	public static SeuHttpClient getShortClient() {
		if (seuHttpClient == null) {
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			client.setRedirectHandler(redirectHandler);
			client.setMaxRetriesAndTimeout(2, 3000);
			client.setTimeout(10000);
			client.setMaxConnections(50);
			client.setUserAgent(USER_AGENT);
			seuHttpClient = new SeuHttpClient();
			seuHttpClient.client = client;
		} else {
			seuHttpClient.client.setTimeout(10000);
			seuHttpClient.client.setMaxConnections(50);
			seuHttpClient.client.setMaxRetriesAndTimeout(2, 3000);
		}
		return seuHttpClient;
	}

	private SeuHttpClient() {
	}

	private AsyncHttpClient client;

	public HttpClient getHttpClient() {
		return client.getHttpClient();
	}

	public RequestHandle get(String url, final RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		return get(null, url, params, responseHandler);
	}

	public RequestHandle get(final Context ctx, final String url,
			final RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle;
		// Requests that need login are held back until checkAuth answers, so the handle returned
		// here is a wrapper with no real request behind it yet.
		if (params.isNeedLogin()) {
			final RequestHandleWraper wraper = new RequestHandleWraper(null);
			handle = wraper;
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
				@Override
				public void loginBack(boolean isValid) {
					// A cancel that came while the auth check was pending only set the flag, so
					// here a request is issued and cancelled right away.
					if (wraper.hasCanceled) {
						SeuHttpClient.this.client.post(ctx, url, params,
								responseHandler).cancel(true);
					} else {
						if (isValid) {
							RequestHandle req = SeuHttpClient.this.client.get(
									ctx, url, params, responseHandler);
							wraper.setProxy(req);
						} else {
							// The handler is given the URL so the failure it receives can name the
							// request; if the URL cannot be parsed, that step is skipped and the
							// failure is still sent.
							try {
								responseHandler.setRequestURI(new URL(url)
										.toURI());
							} catch (MalformedURLException
									| URISyntaxException e) {
							}
							// On failed auth no network call is made; the handler gets failure
							// code 2001 with no headers or body, followed by finish.
							responseHandler.sendFailureMessage(
									2001,
									new Header[0], null, null);
							responseHandler.sendFinishMessage();
						}
					}
				}
			});
		} else {
			handle = client.get(ctx, url, params, responseHandler);
		}
		return handle;

	}

	public RequestHandle post(String url, final RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		return post(null, url, params, responseHandler);
	}

	public RequestHandle post(final Context ctx, final String url,
			final RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		RequestHandle handle;
		// Same login-gated flow as get, with the real request sent as a POST once auth is valid.
		if (params.isNeedLogin()) {
			final RequestHandleWraper wraper = new RequestHandleWraper(null);
			handle = wraper;
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
				@Override
				public void loginBack(boolean isValid) {
					if (wraper.hasCanceled) {
						SeuHttpClient.this.client.post(ctx, url, params,
								responseHandler).cancel(true);
					} else {
						if (isValid) {
							RequestHandle req = SeuHttpClient.this.client.post(
									ctx, url, params, responseHandler);
							wraper.setProxy(req);
						} else {
							try {
								responseHandler.setRequestURI(new URL(url)
										.toURI());
							} catch (MalformedURLException
									| URISyntaxException e) {
							}
							responseHandler.sendFailureMessage(
									2001,
									new Header[0], null, null);
							responseHandler.sendFinishMessage();
						}
					}
				}
			});
		} else {
			handle = client.post(ctx, url, params, responseHandler);
		}
		return handle;
	}

	public void cancelByContext(Context ctx) {
		client.cancelRequests(ctx, true);
	}

	public void cancel(RequestHandle handle) {
		handle.cancel(true);
	}

	/**
	 * Casts the underlying client to DefaultHttpClient to reach its cookie store, the one this
	 * singleton's requests use.
	 */
	public CookieStore cookieStore() {
		return ((DefaultHttpClient) client.getHttpClient()).getCookieStore();
	}

	/**
	 * Stands in for a request that has not been sent yet. It delegates every query to proxy, which
	 * starts as an empty RequestHandle and is replaced by the real handle once the login check
	 * passes.
	 */
	static class RequestHandleWraper extends RequestHandle {
		private RequestHandle proxy = new RequestHandle(null);
		private boolean hasCanceled;

		public RequestHandleWraper(AsyncHttpRequest request) {
			super(request);
		}

		public RequestHandle getProxy() {
			return proxy;
		}

		public void setProxy(RequestHandle proxy) {
			this.proxy = proxy;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// The flag is set before delegating so the login callback, if still pending, cancels
			// instead of running the request.
			hasCanceled = true;
			return proxy.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isFinished() {
			return proxy.isFinished();
		}

		@Override
		public boolean isCancelled() {
			return proxy.isCancelled();
		}

		@Override
		public boolean shouldBeGarbageCollected() {
			return proxy.shouldBeGarbageCollected();
		}

	}
}
