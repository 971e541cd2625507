package com.minonix.iportal.db.user;

public class CurrentUser extends User {
}
