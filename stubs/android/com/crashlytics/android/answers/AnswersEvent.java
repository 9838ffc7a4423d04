// Stand-in for the Answers (Fabric analytics) event base: holds an event's attributes for the log.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {

    final Map<String, Object> mAttributes = new LinkedHashMap<String, Object>();

    @Override
    public String toString() {
        return mAttributes.toString();
    }
}
