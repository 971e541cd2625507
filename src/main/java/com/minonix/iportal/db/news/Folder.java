package com.minonix.iportal.db.news;

public class Folder {
}
