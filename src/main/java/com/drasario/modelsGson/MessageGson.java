/*
 * Immutable message payload between two account ids, with a type and a value; the blocked and
 * premium flags are always false, and the no-argument constructor uses -1 ids and empty strings.
 */
package com.drasario.modelsGson;

public class MessageGson {

    private final int BoyFromId;
    private final int BoyToId;
    private final Boolean IsBlocked;
    private final Boolean IsPremiumUser;
    private final String Type;
    private final String Value;

    public MessageGson() {
        this(-1, -1, "", "");
    }

    public MessageGson(int boyFromId, int boyToId, String type, String value) {
        this.BoyFromId = boyFromId;
        this.BoyToId = boyToId;
        this.Type = type;
        this.Value = value;
        this.IsBlocked = false;
        this.IsPremiumUser = false;
    }
}
