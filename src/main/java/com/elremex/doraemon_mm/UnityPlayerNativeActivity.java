/*
 * Hosts the Unity player in a NativeActivity, forwarding lifecycle, focus, configuration and input
 * events to it, and exposes public methods that the game script calls. onCreate also starts the
 * Baidu game and statistics SDKs, and onPause/onResume report to them. Login must run before _Buy,
 * MoreGame or logging, since it creates the Pay object and fetches the WinAdsSDK instance into
 * hodo. Foreground time builds up between resume and pause and is logged as PlayTime when the
 * activity is destroyed.
 */
package com.elremex.doraemon_mm;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.mtjstatsdk.StatSDKService;
import com.baidu.mtjstatsdk.game.BDGameSDK;
import com.velsania.WinAdsSDK;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UnityPlayerNativeActivity extends NativeActivity {

    /**
     * Mutable and static: _SetMsgReciver replaces it, and Pay reads it in its callbacks, so a
     * change redirects every later message.
     */
    public static String GAME_OBJECT_NAME = "android_recv";
    protected UnityPlayer mUnityPlayer;
    private Pay pay; // 支付对象

    private WinAdsSDK hodo;
    /**
     * Counts UpLoadData calls that reached hodo; calls made when it is a multiple of five (0, 5,
     * 10, ...) commit the log.
     */
    private int addlog_rate = 0;

    /**
     * Total foreground milliseconds; being static, it keeps growing across activity instances
     * within one process.
     */
    private static long back_time_mark = 0;
    /**
     * Stays 0 until the first onResume, so a pause before any resume adds nothing.
     */
    private long time_mark = 0;

    public static final String APP_KEY = "YOUR_BAIDU_APP_KEY";

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE); // Make sure we don't get a title
    	super.onCreate(savedInstanceState);

    	getWindow().takeSurface(null);
    	setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    	getWindow().setFormat(PixelFormat.RGB_565);

    	mUnityPlayer = new UnityPlayer(this);
    	// The player settings decide fullscreen; a missing "hide_status_bar" key counts as true.
    	if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	setContentView(mUnityPlayer);
    	mUnityPlayer.requestFocus();  	
    	
		//1.初始化游戏
		BDGameSDK.setOn(this, 1,APP_KEY);
		BDGameSDK.initGame(this,APP_KEY);

		//2.初始化统计
		StatSDKService.setAppChannel(this,"移动mm",true,APP_KEY);
		StatSDKService.setAppVersionName(GetAppVersion(),APP_KEY);

		//3.开启统计调试模式
		StatSDKService.setDebugOn(true,APP_KEY);

    }

    // Quit Unity
    @Override
    protected void onDestroy() {

    	// hodo is only set by Login; the playtime goes out in whole seconds, e.g. 125400 ms
    	// becomes "125".
    	if(hodo!=null)
    	{
    		hodo.addLog("PlayTime", Long.toString(back_time_mark/1000),false);
    		hodo.commitLog();
    	}
    	mUnityPlayer.quit();
    	super.onDestroy();
    }

    // Pause Unity
    @Override
    protected void onPause() {
    	if(time_mark !=0)
    	{
    		// For example, resumed at 10000 and paused at 70000 adds 60000 ms.
    		back_time_mark+=System.currentTimeMillis()-time_mark;
    	}
    	
    	super.onPause();
    	mUnityPlayer.pause();
    	StatSDKService.onPause(this,APP_KEY);
    }

    // Resume Unity
    @Override
    protected void onResume() {
		super.onResume();
		time_mark = System.currentTimeMillis();
    	mUnityPlayer.resume();
    	
    	StatSDKService.onResume(this,APP_KEY);
    }

    // This ensures the layout will be correct.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	mUnityPlayer.configurationChanged(newConfig);

    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	mUnityPlayer.windowFocusChanged(hasFocus);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Only ACTION_MULTIPLE events go straight to Unity here; others take the normal path,
    	// which reaches onKeyDown/onKeyUp and injects them there.
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
    	return mUnityPlayer.injectEvent(event);
    	return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return mUnityPlayer.injectEvent(event);
    }

    /* API12 */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
    	return mUnityPlayer.injectEvent(event);
    }
    
    public void RechargeSuccess(int index)
    {
    	UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME,"RechargeSuccess", Integer.toString(index));
    }
    
    public void RechargeFail(int index)
    {
    	UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME,"RechargeFail", Integer.toString(index));
    }
    
    public void _SetMsgReciver(String objname)
    {
    	GAME_OBJECT_NAME = objname;
    }
    
    public String GetDeviceInfo()
    {
    	return android.os.Build.MODEL+","+android.os.Build.VERSION.SDK_INT+","+android.os.Build.VERSION.RELEASE;
    }
    
    public String GetPhoneCardInfo()
    {
    	// Falls back to the fixed string when there is no telephony service or the line number is
    	// null or empty.
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String ret = "无法获取";
    	if (tm != null) {
    		ret = tm.getLine1Number();
    		if(ret == null || ret.length()<1)
    			ret ="无法获取";
		} 
    	return ret;
    }
    public String GetAppVersion()
    {
		try {
			// Returns the manifest versionName, or an empty string when the package lookup fails;
			// onCreate passes this value to the statistics SDK.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
    	return "";
    }
    
    public static String getStringMetaData(Context context, String key) {  
        Object ret = null;  
        // Any exception, including a null metaData bundle, is swallowed and gives "". Non-string
        // values are converted with toString, e.g. integer meta-data 123 becomes "123".
        try {  
            PackageManager packageManager = context.getPackageManager();  
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);  
            if (info != null) {  
                ret = info.metaData.get(key);  
            }  
        } catch (Exception e) {  
        }  
        if (ret == null) {  
            ret = "";  
        }  
        return ret.toString();  
    }  

    public void DownLoadAPK(String url)
    {
	 	Intent i = new Intent("android.intent.action.VIEW",Uri.parse(url));
	    startActivity(i);
    }
    
    public void InstallNewVersion(String url)
    {
    	// Takes the last path segment of the URL and looks for that file in the external storage
    	// root, e.g. ".../game.apk" gives "<external>/game.apk"; the file must already be there.
    	int index = url.lastIndexOf("/");
    	String fileName =   Environment.getExternalStorageDirectory()+ "/" + url.substring(index + 1);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
		"application/vnd.android.package-archive");
        startActivity(intent);
    }
    
    public void ShowToast(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityPlayerNativeActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}


    public void Log(String message)
    {
    	System.out.println(message);
    }
 
    public String GetAPPID()
    {
    	return getStringMetaData(UnityPlayerNativeActivity.this, "HDAppId");
    }
    
    public String GetChannel()
    {
    	return getStringMetaData(UnityPlayerNativeActivity.this, "HDChannelId");
    }
    
    
    public void _Buy(int index)
    {
    	// Indices below 1000000 are ignored; pay is only set by Login.
    	if(index>=1000000)
    	{
    		pay.Buy(index);
    	}
    	
    }
    public void UpLoadData(final String key,final String content)
    {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			if(hodo!=null)
    			{
    				// commit every fifth log entry
    				boolean addlog_now = (addlog_rate%5==0);
			    	// The commit flag is also passed into addLog; null or empty content uses the
			    	// overload without a value.
			    	if(content!=null && content.length()>=1)
			    	hodo.addLog(key, content,addlog_now);
			    	else
			    	hodo.addLog(key,addlog_now);
			    	if(addlog_now)
			    		hodo.commitLog();
			    	addlog_rate++;
			    	
    			}
    	    		
    		}
    	});
    	
    	
    }
    public void MoreGame()
    {
    	// hodo is only assigned in Login.
    	hodo.moreGame();
    }
    
    public void ExitGame()
    {
    	runOnUiThread(new Runnable() {
    		public void run() {

				// One listener serves both buttons; only the positive button finishes the
				// activity, and the neutral one just closes the dialog.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//user clicked ok: quit
						if(whichButton==DialogInterface.BUTTON_POSITIVE)
						{
							finish();
						}
					}
				};
				new AlertDialog.Builder(UnityPlayerNativeActivity.this)
						.setMessage("退出游戏")
						.setPositiveButton("确定", listener)
						.setNeutralButton("取消", listener)
						.show();
				
			}
    	});
    	
    }
    
    public void Login(final String account)
    {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			// The SDK account is the account, an underscore and the manifest channel, e.g.
    			// "u1" with channel "c7" gives "u1_c7". Pay's constructor initialises WinAdsSDK,
    			// so hodo gets that same singleton. Unity is told afterwards through
    			// LogincSuccess.
    			pay = new Pay(UnityPlayerNativeActivity.this, account+"_"+GetChannel());
    	    	hodo = WinAdsSDK.getInstance();	
    	    	UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME,"LogincSuccess", account);
    	    	
    		}
    	});
    }
    
}
