/*
 * A plain holder for a command name and its parameters. params starts as an empty HashMap, and
 * getParams returns that live map, so callers can add entries to it directly.
 */
package com.minonix.iportal.broadcast;

import java.util.HashMap;
import java.util.Map;

/**
 * An IM command: the method the server runs and its parameters, sent by XMPPManager.sendCommand.
 */
public class Command {
	private String method;
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
