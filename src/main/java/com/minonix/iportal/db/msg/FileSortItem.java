package com.minonix.iportal.db.msg;

public class FileSortItem {
}
