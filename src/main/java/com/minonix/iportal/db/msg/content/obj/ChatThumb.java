package com.minonix.iportal.db.msg.content.obj;

public class ChatThumb {
}
