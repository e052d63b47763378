/*
 * Record of one received message with its time and two message-specific ints; the constructor sets
 * every field once and nothing changes them afterwards.
 */
package ru.pellario.android.entity;

public class Notification {
	private String message;
	private long time;
	private int vb_message_id;
	private int vb_message_type;

	public Notification(String message, long time, int vb_message_id, int vb_message_type) {
		this.message = message;
		this.time = time;
		this.vb_message_id = vb_message_id;
		this.vb_message_type = vb_message_type;
	}

	public String getMessage() {
		return this.message;
	}

	public long getTime() {
		return this.time;
	}
	
	public int getMessageId(){
		return this.vb_message_id;
	}
	
	public int getMessageType(){
		return this.vb_message_type;
	}
	
}
