package com.minonix.iportal.db.app;

public class CacheApp extends IportalApp {
}
