/*
 * Fetches one advertised app description from the ads server over HTTP and turns the JSON reply
 * into an AdsApp, through a lazily created singleton. getAds blocks on the network call, so it is
 * run off the main thread, as AdsService's loader does.
 */
package com.symedor.ads;

import java.io.IOException;
import java.math.BigDecimal;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsManagementService {
    private static AdsManagementService instance;
    private OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * The server base URL can be overridden by the symedor.ads.url system property; otherwise the
     * built-in default is used.
     */
    private String ADS_SERVER_URL = System.getProperty("symedor.ads.url", "http://203.0.113.10:8080");

    /**
     * The fast path reads without locking, and the synchronized block checks again so that only
     * one instance is created.
     */
    public static AdsManagementService getInstance() {
        if (AdsManagementService.instance != null) {
            return AdsManagementService.instance;
        }
        synchronized (AdsManagementService.class) {
            if (AdsManagementService.instance != null) {
                return AdsManagementService.instance;
            } else {
                AdsManagementService.instance = new AdsManagementService();
                return AdsManagementService.instance;
            }
        }
    }

    public AdsApp getAds() throws AdsException{
        final String url = ADS_SERVER_URL + "/api/ads/v1/ads";
        Request request = new Request.Builder().url(url).build();
        AdsApp app = null;
        if (request != null) {
        try {
            // A synchronous call that blocks the calling thread until the response arrives or
            // fails.
            Response response = okHttpClient.newCall(request).execute();
            String data  = response.body().string();
            JSONObject dataObj = new JSONObject(data);
            // A reply carrying an "error" key throws AdsException to the caller, while a JSON
            // parse error, a missing field or an IO failure is caught below, and null is returned.
            checkError(dataObj);

            JSONObject appObj = dataObj.getJSONObject("data");
            String name = appObj.getString("name");
            String description = appObj.getString("description");
            // The cost arrives as a string and is parsed into BigDecimal, which keeps its exact
            // decimal value.
            BigDecimal cost = new BigDecimal(appObj.getString("cost"));
            String icon = appObj.getString("icon");
            String pack = appObj.getString("pack");
            String appUrl = appObj.getString("url");
            app = new AdsApp(name,description,cost,icon,pack,appUrl);
        }catch (JSONException e){

        }catch (IOException ex){

        }
    }
        return app;
}

    private void checkError(JSONObject data) throws AdsException {
        if(data.has("error")){
            throw new AdsException();
        }
    }

}
