// Stand-in for the Answers (Fabric analytics) content-view event.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {

    public ContentViewEvent putContentName(String name) {
        mAttributes.put("contentName", name);
        return this;
    }

    public ContentViewEvent putContentType(String type) {
        mAttributes.put("contentType", type);
        return this;
    }

    public ContentViewEvent putContentId(String id) {
        mAttributes.put("contentId", id);
        return this;
    }
}
