/*
 * Runs API calls as HTTP GET requests. getServiceUrl turns a method name and a JSONObject of
 * parameters into a query URL, the request goes through Apache HttpClient, and the body is read as
 * UTF-8 lines joined without line breaks. executeRequest parses that body into a JSONObject, while
 * executeRequestString returns it raw. Both catch every failure and return an empty object or an
 * empty string, which callers treat as no answer. isOnline lets callers check for a connected
 * network before sending anything.
 */
package ru.mellalix.daftchat;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Класс реализующий работу с API сервисом.
 */
public class NNDAPI {
    
    /**
     * Can be overridden by the daftchat.apiUrl system property; the value must end with a slash,
     * since the project name is appended directly.
     */
    private String apiUrl = System.getProperty("daftchat.apiUrl", "https://api.chatservice.example/");
    private String projectName = "DAFTCHAT";
    
    /*
     * Выполнение API запроса к серверу.
     */
    public JSONObject executeRequest(String method, JSONObject params) {
        // Blocks the calling thread until the whole body is read.
        JSONObject object;
        try {
            String serviceUrl = getServiceUrl(method, params); // получим урл из метода.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(serviceUrl);
            HttpResponse httpResponse = httpclient.execute(httpget);
            HttpEntity entity = httpResponse.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, which does not harm a JSON body.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            String resultResponse = response.toString();
            is.close();
            // A body that is not a JSON object throws here and is caught, so the caller gets an
            // empty object without status.
            return new JSONObject(resultResponse);
        } catch (Exception e) {
            e.printStackTrace();
            object = new JSONObject();
        }
        return object;
    }
    
    /*
     * Выполнение API запроса к серверу.
     */
    public String executeRequestString(String method, JSONObject params) {
        // Same request as executeRequest, but the body is returned unparsed, and the result is ""
        // on failure.
        String s;
        try {
            String serviceUrl = getServiceUrl(method, params); // получим урл из метода.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(serviceUrl);
            HttpResponse httpResponse = httpclient.execute(httpget);
            HttpEntity entity = httpResponse.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            s = response.toString();
            is.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }
    
    /**
     *  Проверка подключения к интернету.
     */
    public boolean isOnline(ConnectivityManager cm) {
        // false when there is no active network or when it is not connected yet.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
    
    private String getServiceUrl(String method, JSONObject params) {
        // Parameters are added in a fixed order and keys other than these six are dropped. For
        // example, postComment with deviceId "ab", lastComment 12 and comment "hi there" gives
        // apiUrl + "DAFTCHAT/postComment/?deviceId=ab&lastComment=12&comment=hi+there&".
        String serviceUrl = apiUrl + projectName + "/" + method + "/?";
        try {
            if (params.has("deviceId")) {
                String query = URLEncoder.encode(params.getString("deviceId"), "utf-8");
                serviceUrl += "deviceId=" + query + "&";
            }
            if (params.has("name")) {
                String query = URLEncoder.encode(params.getString("name"), "utf-8");
                serviceUrl += "name=" + query + "&";
            }
            if (params.has("toUserId")) {
                String query = URLEncoder.encode(params.getString("toUserId"), "utf-8");
                serviceUrl += "toUserId=" + query + "&";
            }
            if (params.has("rank")) {
                // getString turns the numeric rank into text, so -1 becomes "-1".
                String query = URLEncoder.encode(params.getString("rank"), "utf-8");
                serviceUrl += "rank=" + query + "&";
            }
            if (params.has("lastComment")) {
                String query = URLEncoder.encode(params.getString("lastComment"), "utf-8");
                serviceUrl += "lastComment=" + query + "&";
            }
            if (params.has("comment")) {
                String query = URLEncoder.encode(params.getString("comment"), "utf-8");
                serviceUrl += "comment=" + query + "&";
            }
        } catch (Exception e) {
            // After a failure, the URL built up to that point is still returned.
            e.printStackTrace();
        }
        
        return serviceUrl;
    }
}
