package com.minonix.iportal.db.app;

public class AppCategoryApp {
}
