/*
 * Starts the OAuth activity for an app key and reads back the token it stores. getAccessToken
 * returns null until that activity has received a token.
 */
package com.baidu.pcs.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * OAuth2 login session
 *
 */

public class OAuthSession {
    Context ctx; 
    public OAuthSession(Context ctx){
        this.ctx = ctx;
    }
    
    public void startAuth(String APP_KEY) {
        Intent intent = new Intent(ctx, OAuthActivity.class);
        intent.putExtra(OAuthActivity.EXTRA_APP_KEY, APP_KEY);
       // A non-activity context has no task to launch into, so NEW_TASK is required there.
       if(!(ctx instanceof Activity)){
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       }
        ctx.startActivity(intent);
        
    }
    
    public String getAccessToken(){
        return OAuthActivity.getAccessToken();
    }
}
