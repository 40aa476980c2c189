/*
 * The process-wide application object. On start it sets up file logging, server addresses,
 * Firebase, Parse and activity lifecycle tracking. After that it keeps a shared Volley request
 * queue and a flag for whether the call screen is showing. Other code reaches it through
 * getInstance, which returns a value only after onCreate has run, and the status methods forward
 * to the lifecycle handler created there.
 */
package kr.ne.pridania;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.firebase.client.Firebase;
import com.parse.Parse;

import java.io.File;

import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

public class PridaniaRTCApplication extends Application
{
	private static final String TAG = "PridaniaRTCApplication";

	private static PridaniaRTCApplication mInstance;

	private RequestQueue mRequestQueue;

	public ApplicationLifecycleHandler applicationLifecycleHandler = null;


	private boolean isCallScreen = false;


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so classes in secondary dex files can load once startup code needs
		// them.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first so that anything onCreate starts can already reach getInstance.
		mInstance = this;

		//로그 생성 설정
		setupLogAction();

		LogHelper.d(TAG, "\n\nonCreate PridaniaRTCApplication\n\n");
		ServerAddress.initServerAddress();

		Firebase.setAndroidContext(this);
		initParseServer();

		applicationLifecycleHandler = new ApplicationLifecycleHandler(this);
		// The one handler receives both activity lifecycle callbacks and component callbacks.
		registerActivityLifecycleCallbacks(applicationLifecycleHandler);
		registerComponentCallbacks(applicationLifecycleHandler);

		FirebaseTokenManager.getInstance();

		// Creates the Volley queue eagerly so that later callers reuse it.
		getRequestQueue();
	}


	private void initParseServer(){

		Parse.initialize(new Parse.Configuration.Builder(PridaniaRTCApplication.this)
				.applicationId("YOUR_PARSE_APP_ID")
				.server(ServerAddress.PARSER_SERVER_URL)
				.build()
		);
	}


	private void setupLogAction() {


		File path = CommUtil.getAppLogPath(this);
		// Creates the log directory, including any missing parents, before LogHelper and logcat
		// write into it.
		if (!path.isDirectory()) {
			path.mkdirs();
		}

		LogHelper.logInit(this, path.getAbsolutePath(), "logcat.log", false, true);


		// Call logcat before starting android activity...
		int numLines = 4*1024;
		String tag = "*";
		String level = "D";
		int rotations = 2;

		File wrtcFilename = new File(path, "web-rtc.log");

		// Writes logcat output for every tag at Debug and above into web-rtc.log with timestamps;
		// -r 4096 rotates the file at 4096 KB and -n 2 keeps two old files.
		String[] command = {"logcat", "-v", "time", "-f", wrtcFilename.getAbsolutePath(), "-r", Integer.toString(numLines), "-n", Integer.toString(rotations), tag + ":" + level};
		try {
			// logcat -c clears the log buffer first; neither process is waited on, and a failure
			// to start either one is only logged.
			Runtime.getRuntime().exec("logcat -c");
			Runtime.getRuntime().exec(command);
		} catch(Exception e) {
			LogHelper.e(TAG, "onCreate PridaniaRTCApplication IOException");
		}
	}


	//상위 Activity 상태 반환 
	public void setForegroundMainActivity(ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS status)
	{
		if(applicationLifecycleHandler != null)
			applicationLifecycleHandler.setForegroundMainActivity(status);
	}

	public ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS getForegroundMainActivityStatus()
	{
		// Returns NO_ACTIVITY if the handler has not been created yet by onCreate.
		if(applicationLifecycleHandler != null)
			return applicationLifecycleHandler.getForegroundMainActivityStatus();
		else
			return ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY;
	}

	public void setForeStopAlarm(boolean flag)
	{
		if(applicationLifecycleHandler != null)
			applicationLifecycleHandler.setForeStopAlarm(flag);
	}


	//콜 액티비티 화면에 있는지 반환 
	public void setCallScreen(boolean flag)
	{
		isCallScreen = flag;
	}

	public boolean isCallScreen()
	{
		return isCallScreen;
	}



	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized PridaniaRTCApplication getInstance()
	{
		return mInstance;
	}


	public RequestQueue getRequestQueue()
	{
		// Built once from the application context, so the queue is not tied to any activity.
		if(mRequestQueue == null){
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req)
	{
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag)
	{
		// Cancels only when the queue exists, so it never creates a queue just to cancel; every
		// pending request with this tag is cancelled.
		if(mRequestQueue != null)
			mRequestQueue.cancelAll(tag);
	}

}
