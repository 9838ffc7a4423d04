/*
 * Builds URLs from the host held in mWebServiceUrl, an optional path segment, a method name and
 * query parameters. It then sends a JSON POST or a GET through LightHttpClient and returns the
 * response body as a string. Each call retries while no body is obtained, sleeping between
 * attempts, and returns null when all attempts fail or the thread is interrupted. The result
 * passes through the shared field mRet, so one instance must not run two calls at the same time.
 */
package com.drasario.utils;

import android.util.Log;

import com.drasario.WapoApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.satorufujiwara.http.LightHttpClient;
import jp.satorufujiwara.http.Request;
import jp.satorufujiwara.http.Response;
import jp.satorufujiwara.http.gson.GsonConverterProvider;

public class WebService {

    private String mWebServiceUrl;

    // Return from web call with result
    private String mRet;

    /**
     * Default number of retries after the first attempt: with 2, a call that keeps failing makes
     * three attempts.
     */
    private int mRetryLimit = 2;

    public WebService(String serviceName) {
        mWebServiceUrl = serviceName;
    }

    /**
     * Post to the current web service with given service name.
     * <p/>
     * Example: ws.webPost(true, "v1", "RESTpostStuff", params, jsonNode);
     */
    public String webPost(Boolean useHttps, String restServicePath, String methodName, Map<String, String> params, Object jsonNode) {
        String postUrl;

        if (useHttps) {
            postUrl = "https://";
        } else {
            postUrl = "http://";
        }

        postUrl += mWebServiceUrl;
        if (restServicePath != null && restServicePath.length() > 0) {
            postUrl += "/" + restServicePath;
        }
        if (methodName != null && methodName.length() > 0) {
            postUrl += "/" + methodName;
        }

        if (params != null) {
            int k = 0;

            // Parameters follow the map's iteration order, and only the values are URL-encoded;
            // keys are appended as given.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (k == 0) {
                    postUrl += "?";
                } else {
                    postUrl += "&";
                }

                try {
                    postUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                k++;
            }
        }

        if (postUrl.contains("http://")) {
            Log.d("URLDEBUG", "POST URL: " + postUrl);
        }

        int attemptCounter = 0;
        // Drop any result left over from a previous call
        mRet = null;

        while (true) {

            // Each attempt uses a new client. The Gson converter serializes jsonNode into the body
            // using its runtime class, so jsonNode must be non-null.
            LightHttpClient httpClient = new LightHttpClient();

            httpClient.setConverterProvider(new GsonConverterProvider());
            Request request = httpClient.newRequest()
                    .url(postUrl)
                    .post(jsonNode, jsonNode.getClass())
                    .build();

            Response<String> response = null;
            try {
                // An IOException leaves response null, which counts as a failed attempt.
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                mRet = response.getBody();
            }

            // A retry happens only when no body was obtained. Any non-null body is returned at
            // once.
            if (mRet == null) {
                try {
                    // A fixed one-second pause comes before each retry, and also after the last
                    // failed attempt.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Keep the interrupt for the caller and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }

                // Trace with limit 2: counter 0 fails and becomes 1, then 1 fails and becomes 2,
                // then 2 fails, the failure is logged and null is returned.
                if (attemptCounter != mRetryLimit) {
                    attemptCounter++;
                    continue;
                } else {
                    Log.e(WapoApplication.getTag(), "Web-post failed after retires");
                }
            }

            break;
        }

        return mRet;
    }

    /**
     * Get from the current web service with given service name.
     * <p/>
     * Example: ws.webGet(true, "v1", "RESTgetStuff", params);
     */
    public String webGet(Boolean useHttps, String restServicePath, String methodName, Map<String, String> params) {
        // Uses the instance's default retry limit.
        return webGet(useHttps, restServicePath, methodName, params, mRetryLimit);
    }

    /**
     * Encodes with UTF-8
     */
    public String webGet(Boolean useHttps, String restServicePath, String methodName, Map<String, String> params, int retryLimit) {
        // The URL is built exactly as in webPost. retryLimit counts retries after the first
        // attempt, so 0 means a single attempt.
        String getUrl;

        if (useHttps) {
            getUrl = "https://";
        } else {
            getUrl = "http://";
        }

        getUrl += mWebServiceUrl;


        if (restServicePath != null && restServicePath.length() > 0) {
            getUrl += "/" + restServicePath;
        }
        if (methodName != null && methodName.length() > 0) {
            getUrl += "/" + methodName;
        }

        if (params != null) {
            int k = 0;

            for (Map.Entry<String, String> param : params.entrySet()) {
                if (k == 0) {
                    getUrl += "?";
                } else {
                    getUrl += "&";
                }

                try {
                    getUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                k++;
            }
        }

        if (getUrl.contains("http://")) {
            Log.d("URLDEBUG", "GET URL: " + getUrl);
        }

        int attemptCounter = 0;
        // Drop any result left over from a previous call
        mRet = null;

        while (true) {
            LightHttpClient httpClient = new LightHttpClient();
            Request request = httpClient.newRequest()
                    .url(getUrl)
                    .get()
                    .build();

            Response<String> response = null;
            try {
                // An OutOfMemoryError while the response is fetched is caught and logged. It
                // counts as a failed attempt and does not propagate to the caller.
                try {
                    response = httpClient.newCall(request).execute();
                } catch (OutOfMemoryError e) {
                    System.gc();
                    Log.e(WapoApplication.getTag(), "OutOfMemory getting web response: " + e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                mRet = response.getBody();
            }

            if (mRet == null) {
                try {
                    // The pause grows with each attempt: with the default limit of 2, the pauses
                    // are 0, 2 and 4 seconds, and the last one comes after the final failure.
                    Thread.sleep(attemptCounter * 2 * 1000);
                } catch (InterruptedException e) {
                    // Keep the interrupt for the caller and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }

                if (attemptCounter != retryLimit) {
                    attemptCounter++;
                    continue;
                } else {
                    Log.e(WapoApplication.getTag(), "Web-get failed after retires");
                }
            }

            break;
        }

        return mRet;
    }

}
