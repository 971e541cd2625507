/*
 * Holds a shared location as a Serializable value: coordinates as doubles, the scale as a float,
 * the address text and a thumbnail of the map.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import java.io.Serializable;

/**
 * Content of a position message (content type 13): longitude (x), latitude (y), map scale, the
 * address and a snapshot of the map.
 */
public class ChatPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * x is the longitude and y the latitude, the reverse of the usual latitude-then-longitude
	 * order.
	 */
	private double x;
	private double y;
	private float scale;
	private String address;
	private ChatThumb thumb;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}
}
