package com.minonix.iportal.db.app.conncat;

public class Department {
}
