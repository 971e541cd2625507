package com.minonix.iportal.db.index;

public class Component {
}
