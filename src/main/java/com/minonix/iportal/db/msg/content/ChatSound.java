/*
 * Wraps the audio object of a voice message in a Serializable value with no other fields.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatAudio;

import java.io.Serializable;

/**
 * Content of a voice message (content type 11).
 */
public class ChatSound implements Serializable {

	private static final long serialVersionUID = 1L;

	private ChatAudio audio;

	public ChatAudio getAudio() {
		return audio;
	}

	public void setAudio(ChatAudio audio) {
		this.audio = audio;
	}
}
