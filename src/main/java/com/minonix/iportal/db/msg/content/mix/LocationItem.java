/*
 * Holds a map position and an address as a text run, so width, line breaking and drawing all come
 * from TextItem. The text shown starts with the "[位置]" prefix, which the constructor sets and
 * setAddress rebuilds.
 */
package com.minonix.iportal.db.msg.content.mix;

/**
 * A place: longitude (x), latitude (y), map scale and address, shown as "[位置]" and the address.
 */
public class LocationItem extends TextItem implements Item {

	private float x;
	private float y;
	private float scale;
	private String address;

	public LocationItem() {
		setText("[位置]");
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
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
		// A null address leaves only the prefix. setX, setY and setScale do not touch the text.
		setText("[位置]" + (address == null ? "" : address));
	}
}
