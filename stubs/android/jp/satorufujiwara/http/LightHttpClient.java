// Stand-in for LightHttpClient: real HTTP and HTTPS requests over HttpURLConnection. A POST body is written
// by the converter provider (JSON through Gson) or, without one, as its toString(). A host that can't be
// reached throws IOException; a non-2xx status gives a response with no body.
package jp.satorufujiwara.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LightHttpClient {

    private ConverterProvider mConverterProvider;

    public void setConverterProvider(ConverterProvider converterProvider) {
        mConverterProvider = converterProvider;
    }

    public Request.Builder newRequest() {
        return new Request.Builder();
    }

    public Call newCall(Request request) {
        return new Call(request);
    }

    public class Call {

        private final Request mRequest;

        Call(Request request) {
            mRequest = request;
        }

        public Response<String> execute() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod(mRequest.method);
                if (mRequest.method.equals("POST")) {
                    String body = mConverterProvider != null
                            ? mConverterProvider.toBody(mRequest.body, mRequest.bodyType)
                            : String.valueOf(mRequest.body);
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(bytes);
                    out.close();
                }
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    return new Response<String>(null);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                in.close();
                return new Response<String>(text.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        }
    }
}
