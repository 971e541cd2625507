package com.minonix.iportal.db.app;

public class RecoApp extends CacheApp {
}
