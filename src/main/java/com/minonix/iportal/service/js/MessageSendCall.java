/*
 * Checks the request in a fixed order before opening a chat: the action, the calling window's IM
 * permission, a logged-in user, and a numeric userId. It then builds a DialogPersonActivity Intent
 * that names both parties as "u:" addresses. For "send" it also attaches a ready-made Chat. Each
 * failed check returns Result.ERROR at once. SUCCESS only means the screen was started, not that
 * anything was delivered.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;

/**
 * MessageService：openDialog（userId, userName）打开与该用户的聊天；
 * send（userId, userName, content）打开聊天并由聊天界面把 content 作为文字消息发出。
 */
public class MessageSendCall implements JsCall {

	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		// Only "send" and "openDialog" get past this point; any other action is refused before the
		// permission lookup.
		boolean send = "send".equals(action);
		if (!send && !"openDialog".equals(action)) {
			return new Result(Result.ERROR, "MessageService不支持" + action, null);
		}
		// The cast means the call only works from a SeuWebView. Permission is looked up for that
		// view's current window id.
		if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(), JSCheckPermission.PermOpen_IM, ((SeuWebView) webView).getCurWindowId())) {
			String desc = webView.getContext().getResources().getString(R.string.permJsCheck);
			return new Result(Result.ERROR, MessageFormat.format(desc, "打开聊天", JSCheckPermission.PermOpen_IM), null);
		}
		long myId = SeuMobileUtil.getLoginUserId(webView.getContext());
		// A login user id of 0 stands for no logged-in user.
		if (myId == 0) {
			return new Result(Result.ERROR, "用户未登录", null);
		}
		String userId = params.get("userId");
		// Only digit strings pass: "12" passes, but "u:12" and "-3" fail. This keeps the "u:"
		// prefix below from producing a doubled or odd address.
		if (userId == null || !userId.matches("\\d+")) {
			return new Result(Result.ERROR, "userId不正确", null);
		}
		// "userId" in the extras is the logged-in user and "targetId" is the page's userId, both
		// as "u:" addresses.
		Intent intent = new Intent(webView.getContext(), DialogPersonActivity.class);
		intent.putExtra("userId", "u:" + myId);
		intent.putExtra("targetId", "u:" + userId);
		intent.putExtra("targetName", params.get("userName"));
		String content = params.get("content");
		// For openDialog any content parameter is ignored.
		if (send) {
			if (content == null || content.trim().length() == 0) {
				return new Result(Result.ERROR, "消息内容为空", null);
			}
			// 聊天界面把 refChat 当作转发的消息发出，收发双方由它填写
			Chat chat = new Chat();
			// The message id is a random long rendered as text, not one issued by a server.
			chat.setId(String.valueOf(RandomUtils.nextLong()));
			chat.setContentType(0);
			chat.setInOut(1);
			chat.setDeliverStatus(1);
			chat.setTimeStamp(System.currentTimeMillis());
			chat.setMessageType(1);
			chat.setVersion("1");
			chat.setContent(content);
			chat.setImReadtype("0");
			chat.setImLinkUrl("");
			chat.setUploadState(0);
			intent.putExtra("refChat", chat);
		}
		JSUtil.startActivity(webView.getContext(), intent);
		return new Result(Result.SUCCESS, null, null);
	}
}
