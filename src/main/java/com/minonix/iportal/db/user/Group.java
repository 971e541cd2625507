package com.minonix.iportal.db.user;

public class Group {
}
