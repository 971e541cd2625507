/*
 * A plain holder with getters and setters; nothing is checked or derived, and money as a float
 * keeps fractions of a yuan.
 */
package com.minonix.iportal.wifi;

/**
 * 一条校园网充值记录：记录 id、充值金额（元）、充值时间（已格式化的字符串）
 */
public class RechargeSheet {

	private String id;
	private float money;
	private String time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
