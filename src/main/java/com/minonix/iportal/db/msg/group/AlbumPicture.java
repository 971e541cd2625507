package com.minonix.iportal.db.msg.group;

public class AlbumPicture {
}
