package com.minonix.iportal.db.homepage;

public class HomePageArticle {
}
