package com.minonix.iportal.db.msg.content;

public class ChatSound {
}
