// Stand-in for LightHttpClient's Gson converter: request bodies are sent as JSON written by Gson.
package jp.satorufujiwara.http.gson;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import jp.satorufujiwara.http.ConverterProvider;

public class GsonConverterProvider implements ConverterProvider {

    private final Gson mGson = new Gson();

    @Override
    public String toBody(Object body, Type type) {
        return mGson.toJson(body, type);
    }
}
