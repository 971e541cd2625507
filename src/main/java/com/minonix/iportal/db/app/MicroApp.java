package com.minonix.iportal.db.app;

public class MicroApp extends IportalApp {
}
