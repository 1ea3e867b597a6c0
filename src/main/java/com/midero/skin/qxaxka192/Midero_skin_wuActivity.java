/*
 * Offers a skin screen that either points the user to an installed launcher package or helps
 * download it. When the launcher is present, a dialog offers to open it and then finishes this
 * activity. Otherwise the main layout is shown, and a background thread fetches update XML into
 * mDownloadInfo. The download button checks network, storage and DownloadService state, then
 * starts the service with the fetched url. The thread reports back through mHandler on the main
 * thread. mbReDownloadInfo makes a fetch started by the button start the download once it
 * succeeds.
 */
package com.midero.skin.qxaxka192;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Midero_skin_wuActivity extends Activity {
	
	private static final String MIDERO_LAUNCHER_PKG_NAME = "com.midero.launcher";
	private PackageManager mPackageManager;
	public UpdataInfo mDownloadInfo = new UpdataInfo();
	/**
	 * Set only when a button click had to fetch the info first, so mHandler knows to start the
	 * download or report failure.
	 */
	private boolean mbReDownloadInfo = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){		

		// Must be assigned before the first isMideroLauncherInstalled call, which uses it.
		mPackageManager = getPackageManager();
		
 		if(isMideroLauncherInstalled())
 		{
			remindUserToStartLauncher();
 		}
 		else
 		{
			// The theme is set before super.onCreate so it applies when the window is created.
			setTheme(android.R.style.Theme_Black_NoTitleBar);
 		}		
 		
		super.onCreate(savedInstanceState);
		
		if(!isMideroLauncherInstalled())
		{
			if(null == mDownloadInfo.getUrl())
			{
				GetJWLauncherInfoThread getinfoThread = new GetJWLauncherInfoThread();
				getinfoThread.start();
			}
			
			setContentView(R.layout.main);
		}

		
	}
	@Override
	protected void onResume() {	
		super.onResume();
		if (isMideroLauncherInstalled()){
			// May be null, because no content view is set when the launcher was already installed
			// at creation.
			Button button = findViewById(R.id.DownloadBtn);
			if(button != null) {
				button.setText(getString(R.string.start_launcher));
			}
		}
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	public void onDownloadBtnClicked(View view){
		
 		if(isMideroLauncherInstalled())
 		{
			remindUserToStartLauncher();
 		}
 		else
 		{
 			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
 			NetworkInfo  mobNetInfo=connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
 			NetworkInfo  wifiNetInfo=connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
 			if((mobNetInfo!=null&&mobNetInfo.isConnected()) || 
 					(wifiNetInfo!=null&&wifiNetInfo.isConnected())){
 											
 				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){   
 					Toast.makeText(this, getString(R.string.SDCARD_Unconnected), Toast.LENGTH_LONG).show();  
 				}else{
	 				// Starts a new download if the service is not running or its download thread
	 				// is no longer alive. A running service whose thread has died is stopped
	 				// first, with a failure hint.
	 				if(!DownloadService.isCurrentServiceRunning(this) || !DownloadService.isDownloadThreadAlive()){//新建一个DownloadService线程
				    	if(DownloadService.isCurrentServiceRunning(this))
				    	{
				    	    Toast.makeText(this, getString(R.string.download_fail_hint), Toast.LENGTH_LONG).show();
				    		stopService(new Intent(this,DownloadService.class));
				    	}
			 			// When no url has been fetched yet, the download waits for the fetch
			 			// thread and is started from mHandler.
			 			if(null == mDownloadInfo.getUrl())
 			 			{
 			 				GetJWLauncherInfoThread getinfoThread = new GetJWLauncherInfoThread();
 			 				getinfoThread.start();
 			 				mbReDownloadInfo = true;
 			 			}else{
 			 				downloadMideroLauncher();
 			 			}
				    }else{
				    	Toast.makeText(this, getString(R.string.downloading_hint), Toast.LENGTH_LONG).show();
				    }
	 			}
 			}else{
 				Toast.makeText(this, getString(R.string.Network_Unconnected), Toast.LENGTH_LONG).show(); 
 			} 
 		}
			
		
	}
	private void downloadMideroLauncher() {
		Intent downloadIntent = new Intent(this, DownloadService.class);
		downloadIntent.putExtra("url", mDownloadInfo.getUrl());
		startService(downloadIntent);
	}
	private void remindUserToStartLauncher() {
		// One dialog is reused, and it is not shown again while already visible, so repeated calls
		// do not stack dialogs.
		if(mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(this).create();
		}
		if(!mAlertDialog.isShowing()) {
			mAlertDialog.setTitle(getResources().getString(R.string.application_name));
			mAlertDialog.setMessage(getResources().getString(R.string.launcher_start_hint));
			mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
			        getResources().getString(android.R.string.ok),
			        new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PackageManager pkmanager = getPackageManager();
							Intent openInten = pkmanager.getLaunchIntentForPackage(MIDERO_LAUNCHER_PKG_NAME);
							// The launcher is started only if its launch intent resolves to at
							// least one activity; this screen finishes either way.
							List<ResolveInfo> acts = pkmanager.queryIntentActivities(openInten, 0);
							if (acts.size() > 0)
							{
								startActivity(openInten);
							}
							Midero_skin_wuActivity.this.finish();
							mAlertDialog.dismiss();
						}
					});
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
		        getResources().getString(android.R.string.cancel),
		        new DialogInterface.OnClickListener() {
					
					@Override
						public void onClick(DialogInterface dialog, int which) {
						Midero_skin_wuActivity.this.finish();
					}
				});
			mAlertDialog.show();
		}
	}
	AlertDialog mAlertDialog;
	
	private boolean isMideroLauncherInstalled(){
        List<ResolveInfo> appList = null;
        boolean bFindedTM = false;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Scans all launcher-category activities and matches the package name exactly; returns
        // false when none match.
        appList = mPackageManager.queryIntentActivities(mainIntent, 0);
        for(ResolveInfo info:appList)
        {
        	if(info.activityInfo.packageName.equals(MIDERO_LAUNCHER_PKG_NAME))
        	{
        		bFindedTM = true;
        		break;
        	}
        }
    	
    	
    	return bFindedTM;
    }
	
	
	 /**
	  * Walks the pull-parser events and keeps the text of the version, url and description tags,
	  * ignoring all others. A repeated tag keeps its last value, and a missing tag leaves that
	  * field unset.
	  */
	 public static UpdataInfo getUpdataInfo(InputStream is) throws Exception{
	        XmlPullParser  parser = Xml.newPullParser();
	        parser.setInput(is, "utf-8");//设置解析的数据源
	        int type = parser.getEventType();
	        UpdataInfo info = new UpdataInfo();
	       while(type != XmlPullParser.END_DOCUMENT ){
	        switch (type) {
			case XmlPullParser.START_TAG:
				if("version".equals(parser.getName())){
					info.setVersion(parser.nextText()); 
                } else if ("url".equals(parser.getName())){
                     info.setUrl(parser.nextText()); 
                } else if ("description".equals(parser.getName())){
                    info.setDescription(parser.nextText()); 
               }
				break;
			}
	        type = parser.next();
	    }
	    return info;
	}
	
	 /**
	  * Fetches and parses the update XML off the main thread, then replaces mDownloadInfo. It
	  * sends message 0 on success and 1 on any exception, and always disconnects.
	  */
	 public class GetJWLauncherInfoThread extends Thread
	 {

		
		@Override
		public void run()
		{
			HttpURLConnection conn = null;
			try {
					  
			    String path = getResources().getString(R.string.server_update_url);
			    URL url = new URL(path);
			    conn = (HttpURLConnection) url.openConnection();
			    // The 5000 ms limit applies only to connecting; no read timeout is set.
			    conn.setConnectTimeout(5000);
			    InputStream is =conn.getInputStream();
			    mDownloadInfo = getUpdataInfo(is);
			    
			    mHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1);
			} finally {
				if(conn != null) conn.disconnect();
			}
		}
	}
	/**
	 * Bound to the main looper, so the download start and the toasts run on the UI thread even
	 * though the fetch thread posts the messages.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            
	            case 0:
	            	if(mbReDownloadInfo)
	            	{
	            		downloadMideroLauncher();
	            	}
	                break;
	            case 1:
	            	if(mbReDownloadInfo)
	            	{
	            		Toast.makeText(Midero_skin_wuActivity.this, getString(R.string.download_fail), Toast.LENGTH_LONG).show();
	            	}
	                break;
	               
	            default:
	                break;
	        }
	    }
	   
	   
	};

}
