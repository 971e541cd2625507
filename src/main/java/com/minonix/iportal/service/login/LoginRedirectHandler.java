/*
 * Decides whether HttpClient follows a redirect and where it goes. isRedirectRequested answers
 * whether to follow. getLocationURI resolves the Location and, when it is the login page, runs one
 * login first. The returned URI is never changed, so the client still requests the login page, now
 * with the fresh login state. getLocationURI0 is static so callers that turned redirects off can
 * resolve Location the same way.
 */
package com.minonix.iportal.service.login;

import com.minonix.iportal.service.LoginService;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * 重定向处理：跟随 301/302/303/307（任何请求方法）。
 * 请求上下文里 FORBIDDEN_REDIRECT 为 true 时不跟随，调用方自己读 Location。
 * 重定向到统一身份认证登录页（Urls.URL_IDS_LOGIN）时，先用序列号重新登录一次
 * （LoginService.tryLoginWithSerial），让认证服务器凭新的登录状态直接跳回原服务。
 */
@SuppressWarnings("deprecation")
public class LoginRedirectHandler extends DefaultRedirectHandler {

	/**
	 * Set to Boolean.TRUE on a request's HttpContext to turn off following for that request. Any
	 * other value, or none, leaves redirects on.
	 */
	public static final String FORBIDDEN_REDIRECT = "iportal.forbidden_redirect";
	/**
	 * Marks that the login was already tried in this context, so a redirect chain that keeps
	 * reaching the login page logs in once.
	 */
	private static final String LOGIN_TRIED = "iportal.redirect_login_tried";

	/**
	 * When false, no redirect is followed, whatever the context says.
	 */
	private final boolean enableRedirects;

	public LoginRedirectHandler(boolean enableRedirects) {
		this.enableRedirects = enableRedirects;
	}

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		if (!enableRedirects || Boolean.TRUE.equals(context.getAttribute(FORBIDDEN_REDIRECT))) {
			return false;
		}
		// The request method is not checked, so a POST answered with 302 is followed too. Codes
		// such as 300 or 304 return false and reach the caller.
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_MOVED_PERMANENTLY:
		case HttpStatus.SC_MOVED_TEMPORARILY:
		case HttpStatus.SC_SEE_OTHER:
		case HttpStatus.SC_TEMPORARY_REDIRECT:
			return true;
		default:
			return false;
		}
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		URI uri = getLocationURI0(response, context);
		LoginService loginService = LoginService.getInstance();
		// Whether or not the login succeeds, the same uri is returned.
		if (context.getAttribute(LOGIN_TRIED) == null && loginService.isLoginUrl(uri.toString())) {
			// once per request, so a failing login cannot loop
			context.setAttribute(LOGIN_TRIED, Boolean.TRUE);
			loginService.tryLoginWithSerial(true);
		}
		return uri;
	}

	/**
	 * 重定向应答的 Location，相对地址按本次请求的地址解析为绝对地址。
	 */
	public static URI getLocationURI0(HttpResponse response, HttpContext context) throws ProtocolException {
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader == null) {
			throw new ProtocolException("Received redirect response " + response.getStatusLine()
					+ " but no location header");
		}
		// java.net.URI rejects raw spaces, so they are percent-encoded first: "/a b" becomes
		// "/a%20b".
		String location = locationHeader.getValue().replaceAll(" ", "%20");
		try {
			URI uri = new URI(location);
			if (!uri.isAbsolute()) {
				HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				if (target == null || request == null) {
					throw new ProtocolException("Target host not available in the HTTP context");
				}
				// The request line may hold only a path. rewriteURI makes it absolute with the
				// target host and drops any fragment.
				URI requestURI = URIUtils.rewriteURI(new URI(request.getRequestLine().getUri()), target, true);
				uri = URIUtils.resolve(requestURI, uri);
			}
			return uri;
		} catch (URISyntaxException e) {
			// Syntax errors surface as ProtocolException, the only checked failure this method
			// reports.
			throw new ProtocolException("Invalid redirect URI: " + location, e);
		}
	}
}
