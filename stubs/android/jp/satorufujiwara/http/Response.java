// Stand-in for LightHttpClient's response: the body, or null when the status was not 2xx.
package jp.satorufujiwara.http;

public class Response<T> {

    private final T mBody;

    Response(T body) {
        mBody = body;
    }

    public T getBody() {
        return mBody;
    }
}
