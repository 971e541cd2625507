package com.minonix.iportal.db.app;

public class RankApp extends CacheApp {
}
