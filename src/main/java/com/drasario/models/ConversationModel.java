/*
 * Holds one conversation between two users: both ids, the other user's name and language, an
 * unread count and the ordered message list. Setters only assign, and no method here notifies
 * observers. getPhotoFilenames derives image file names from photo messages, and consume replaces
 * all state with another model's, rebuilding the message list.
 */
package com.drasario.models;

import java.util.ArrayList;

public class ConversationModel extends SimpleObservable {
	private int thisBoyId;
	private int thatBoyId;
	private int unreadCount;
	private String usernameThatBoy;
	private String thatBoyLanguage;
	private ArrayList<Message> conversation;
	
	/**
	 * Starting with an empty list lets getPhotoFilenames and consume iterate straight away; only
	 * setConversation(null) would leave it null.
	 */
	public ConversationModel() {
		super();
		this.setConversation(new ArrayList<Message>());
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public int getThisBoyId() {
		return thisBoyId;
	}
	public void setThisBoyId(int thisBoyId) {
		this.thisBoyId = thisBoyId;
	}

	public int getThatBoyId() {
		return thatBoyId;
	}
	public void setThatBoyId(int thatBoyId) {
		this.thatBoyId = thatBoyId;
	}
	
	public String getThatBoyLanguage() {
		return thatBoyLanguage;
	}
	public void setThatBoyLanguage(String thatBoyLanguage) {
		this.thatBoyLanguage = thatBoyLanguage;
	}
	
	public String getUsernameThatBoy() {
		return usernameThatBoy;
	}
	public void setUsernameThatBoy(String usernameThatBoy) {
		this.usernameThatBoy = usernameThatBoy;
	}
	
	public ArrayList<Message> getConversation() {
		return conversation;
	}
	public void setConversation(ArrayList<Message> conversation) {
		this.conversation = conversation;
	}

	/**
	 * For each message whose type equals "photo" ignoring case, appends ".jpg" to its value: a
	 * message with value "123" gives "123.jpg". Order follows the conversation.
	 */
	public ArrayList<String> getPhotoFilenames() {
		ArrayList<String> photoFilenames = new ArrayList<String>();

        for (Message message: conversation) {
            if (message.getType().equalsIgnoreCase("photo"))
            {
                photoFilenames.add(message.getValue() + ".jpg");
            }
        }

        return photoFilenames;        
	}

	/**
	 * The message list is rebuilt as a new list of new Message objects filled through
	 * Message.consume, so adding to or removing from vo's list later leaves this one unchanged.
	 */
	public synchronized void consume(ConversationModel vo) {
		thisBoyId = vo.getThisBoyId();
        thatBoyId = vo.getThatBoyId();
		unreadCount = vo.getUnreadCount();
		usernameThatBoy = vo.getUsernameThatBoy();
		thatBoyLanguage = vo.getThatBoyLanguage();
		
		ArrayList<Message> clonedConversation = new ArrayList<Message>();
		for (Message message : vo.getConversation()) {
			Message clonedMessage = new Message();
			clonedMessage.consume(message);
			
			clonedConversation.add(clonedMessage);
		}
		
		conversation = clonedConversation;
	}
}
