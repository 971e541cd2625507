/*
 * Lets a page inside MainActivity switch the main screen to a news column. It checks the host
 * activity and that both ids are digit strings, then posts a WidgetGetNewsEvent on the app bus.
 * SUCCESS only means the event was posted.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.WidgetGetNewsEvent;

import java.util.Map;

/**
 * NewsService.getNews（siteId, columnId, columnName）：首页卡片让主界面切到新闻页并显示该栏目。
 * 主界面只在前台时接收事件，所以只有主界面里的网页能用。
 */
public class WidgetGetNewsCall implements JsCall {

	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		if (!"getNews".equals(action)) {
			return new Result(Result.ERROR, "NewsService不支持" + action, null);
		}
		// The test is on the web view's context, so a page hosted by any other activity is
		// refused.
		if (!(webView.getContext() instanceof MainActivity)) {
			return new Result(Result.ERROR, "只有首页卡片可以打开新闻栏目", null);
		}
		String siteId = params.get("siteId");
		String columnId = params.get("columnId");
		// MainActivity 按数字解析这两个编号
		if (siteId == null || columnId == null || !siteId.matches("\\d+") || !columnId.matches("\\d+")) {
			return new Result(Result.ERROR, "siteId、columnId不正确", null);
		}
		// columnName is passed as given and may be null.
		BusProvider.getInstance().post(new WidgetGetNewsEvent(siteId, columnId, params.get("columnName")));
		return new Result(Result.SUCCESS, null, null);
	}
}
