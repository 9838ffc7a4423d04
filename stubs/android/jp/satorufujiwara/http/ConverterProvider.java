// Stand-in for LightHttpClient's body converter: turns a request body object into the text sent.
package jp.satorufujiwara.http;

import java.lang.reflect.Type;

public interface ConverterProvider {
    String toBody(Object body, Type type);
}
