// Stand-in for LightHttpClient's request: a URL, a method and, for a POST, a body with its type.
package jp.satorufujiwara.http;

import java.lang.reflect.Type;

public class Request {

    final String url;
    final String method;
    final Object body;
    final Type bodyType;

    private Request(Builder builder) {
        url = builder.mUrl;
        method = builder.mMethod;
        body = builder.mBody;
        bodyType = builder.mBodyType;
    }

    public static class Builder {

        private String mUrl;
        private String mMethod = "GET";
        private Object mBody;
        private Type mBodyType;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder get() {
            mMethod = "GET";
            return this;
        }

        public Builder post(Object body, Type bodyType) {
            mMethod = "POST";
            mBody = body;
            mBodyType = bodyType;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
