package com.minonix.iportal.db.msg.content.mix;

public class LocationItem {
}
