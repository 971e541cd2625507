/*
 * Carries the page name over the bus; subscribers read fragmentName directly.
 */
package com.minonix.iportal.events;

/**
 * 某个菜单页面按了返回，fragmentName 为页面名（msg、my、app ...）
 */
public class FragmentBackEvent {
	public String fragmentName;

	public FragmentBackEvent(String fragmentName) {
		this.fragmentName = fragmentName;
	}
}
