package com.minonix.iportal.db.app;

public abstract class IportalApp {
}
