package com.minonix.iportal.db.rss;

public class NavigationRss {
}
