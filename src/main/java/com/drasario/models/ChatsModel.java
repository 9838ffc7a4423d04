/*
 * Holds the inbox list and notifies observers whenever the whole list is replaced; changing the
 * returned list in place notifies no one.
 */
package com.drasario.models;

import java.util.ArrayList;

/**
 * The inbox: the newest message of each conversation.
 */
public class ChatsModel extends SimpleObservable<ChatsModel> {
    private ArrayList<Message> conversationHeaders = new ArrayList<Message>();

    public ArrayList<Message> getConversationHeaders() {
        return conversationHeaders;
    }

    public void setConversationHeaders(ArrayList<Message> conversationHeaders) {
        this.conversationHeaders = conversationHeaders;
        notifyObservers(this);
    }
}
