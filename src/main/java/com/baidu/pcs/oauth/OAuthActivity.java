/*
 * Starts a browser login for a Baidu app key and catches the redirect that carries the access
 * token back. onCreate clears the shared static token and opens the authorize URL built by
 * startWebAuth and buildURL. When the redirect intent arrives, onNewIntent pulls the token out of
 * the URI and stores it in the static field, which OAuthSession reads through getAccessToken.
 */
package com.baidu.pcs.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OAuthActivity extends Activity {
    final static String EXTRA_APP_KEY     = "EXTRA_APP_KEY";
    final private static String TAG ="JavaPCS";
    final private static String BAIDU_OAUTH_URL_AUTH      = "https://openapi.baidu.com/oauth/2.0/authorize";
    final private static String BAIDU_OAUTH_URL_TOKEN      = "https://openapi.baidu.com/oauth/2.0/token";
    
    /**
     * Static, so it is shared by every instance and stays readable after this activity finishes;
     * null means no token is known yet.
     */
    private static String accessToken = null;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any token from an earlier login, so getAccessToken returns null until this login
        // completes.
        this.setAccessToken(null);
        String APP_KEY = getIntent().getStringExtra(EXTRA_APP_KEY);
        
        startWebAuth(APP_KEY);
        
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    
    /**
     * Requests an implicit-grant token (response_type "token") with netdisk scope and opens the
     * resulting URL in whatever activity handles ACTION_VIEW. If building or launching the URL
     * throws, it only logs and shows a toast, and the token stays null.
     */
    public void startWebAuth(String APP_KEY){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("response_type", "token"));
        params.add(new BasicNameValuePair("client_id", APP_KEY));
        params.add(new BasicNameValuePair("scope", "netdisk"));
        params.add(new BasicNameValuePair("display", "mobile"));
        
        // redirect back to this app through its own scheme
        final String redirect_uri = "pcs-" + APP_KEY+ "://pcs.baidu.com/connect";
        params.add(new BasicNameValuePair("redirect_uri", redirect_uri));
        
        String url = BAIDU_OAUTH_URL_AUTH;
        
        try{
            url = buildURL(url, params);
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(i);
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "error on build OAUTH url ", Toast.LENGTH_LONG).show();
        }
        
        
    }
    @Override
    protected void onNewIntent(Intent intent) {
        
        Uri uri = intent.getData(); // pcs-APP_KEY://pcs.baidu.com/connect#access_token=......
        
        Log.i(TAG, "back from auth: uri path is " + (uri == null ? null : uri.getPath()));
        
        if(uri == null){
            Log.w(TAG, "we can not find access_token from : " + uri);
            this.setAccessToken(null);
        } else {
            
            // Applied to the whole URI string, so it also matches inside a fragment. For
            // "...connect#access_token=xyz&expires_in=3600" the first match gives "xyz"; the
            // capture stops at the next '&'.
            String pattern = "access_token=([^&]*)";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(uri.toString());
            if (!m.find()) {
                Log.w(TAG, "we can not find access_token from : " + uri.toString());
                this.setAccessToken(null);
            } else {
                this.setAccessToken(m.group(1));
                Log.i(TAG, "we got access_token");
                finish();
            }
            
        }
    }

    
    public static String getAccessToken() {
        return accessToken;
    }

    
    private static void setAccessToken(String accessToken) {
        OAuthActivity.accessToken = accessToken;
    }
    
    /**
     * Form-encodes the parameters as UTF-8 "key=value" pairs joined by '&' and appends them after
     * '?'. A null list becomes empty, which yields baseURL followed by a bare "?". Encoding
     * failures are rethrown as a plain Exception.
     */
    public static String buildURL(String baseURL, List<NameValuePair> params) throws Exception {
        if (params == null) params = new ArrayList<NameValuePair>();
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, "utf8");
            return baseURL + "?" + EntityUtils.toString(entity);
        } catch (UnsupportedEncodingException e) {
            throw new Exception("error on buildURL");
        } catch (IOException e) {
            throw new Exception("error on buildURL");
        }
    }
   

}
