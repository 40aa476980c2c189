/*
 * Static logging helper that sends each message to logcat when DISPLAY_LOG is set and also appends
 * it, with a timestamp and tag, to a single log file. logInit must run first: it sets the path,
 * file name and both flags, and creates the file. Until then logToFile returns at once, because
 * mLogPath starts empty and logFile starts null. All state is static, so one init applies to every
 * caller. Overloads that take a Throwable log it to logcat separately, but add its stack trace to
 * the file text.
 */
package kr.ne.pridania.aar;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogHelper {
	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	public static final int ASSERT = Log.ASSERT;	
	/**
	 * Both flags start true and are overwritten by each logInit call.
	 */
	private static boolean DISPLAY_LOG = true;
	private static boolean WRITE_FILE_LOG = true;

	private static final String TAG = "LogHelper";
	
	private static Context mContext;
	
	/**
	 * An empty path keeps file logging off until logInit sets a real one.
	 */
	private static String mLogPath = "";
	private static String mLogFileName;
	private static File logFile;
	
	public static void e(String TAG, String msg) {
		if (DISPLAY_LOG)
			Log.e(TAG, msg);
		
		logToFile(TAG, msg);
	}
	
	public static void e(String TAG, String msg, Throwable tr) {
		if (DISPLAY_LOG)
			Log.e(TAG, msg, tr);
		
		// The file has no separate throwable argument, so the trace is joined to the message after
		// a CRLF.
		msg += "\r\n" + Log.getStackTraceString(tr);
		
		logToFile(TAG, msg);
	}
	
	public static void v(String TAG, String msg) {
		if (DISPLAY_LOG)
			Log.v(TAG, msg);
		
		logToFile(TAG, msg);
	}
	
	public static void v(String TAG, String msg, Throwable tr) {
		if (DISPLAY_LOG)
			Log.v(TAG, msg, tr);
		
		msg += "\r\n" + Log.getStackTraceString(tr);
		
		logToFile(TAG, msg);
	}
	
	public static void d(String TAG, String msg) {
		if (DISPLAY_LOG)
			Log.d(TAG, msg);
		
		logToFile(TAG, msg);
	}
	
	public static void d(String TAG, String msg, Throwable tr) {
		if (DISPLAY_LOG)
			Log.d(TAG, msg, tr);
		
		msg += "\r\n" + Log.getStackTraceString(tr);
		
		logToFile(TAG, msg);
	}	
	
	public static void i(String TAG, String msg) {
		if (DISPLAY_LOG)
			Log.i(TAG, msg);
		
		logToFile(TAG, msg);
	}
	
	public static void i(String TAG, String msg, Throwable tr) {
		if (DISPLAY_LOG)
			Log.i(TAG, msg, tr);
		
		msg += "\r\n" + Log.getStackTraceString(tr);
		
		logToFile(TAG, msg);
	}	
	
	public static void w(String TAG, String msg) {
		if (DISPLAY_LOG)
			Log.w(TAG, msg);
		
		logToFile(TAG, msg);
	}
	
	public static void w(String TAG, String msg, Throwable tr) {
		if (DISPLAY_LOG)
			Log.w(TAG, msg, tr);
		
		msg += "\r\n" + Log.getStackTraceString(tr);
		
		logToFile(TAG, msg);
	}		
	
	private static String getDateTimeStamp(){
		// The stamp has no year and uses the default time zone, giving text shaped like "MM-dd
		// HH:mm:ss.SSS".
		Long milliSecond = Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		String dateTimeStamp = sdf.format(new Date(milliSecond));
		return dateTimeStamp;
	}
	
	private static void logToFile(String TAG, String msg){
		try {
			if (!WRITE_FILE_LOG)
				return;
			
			// A path and a file name must both be non-empty, and logFile must have been built by
			// logInit with file logging on.
			if ((mLogPath == null || mLogPath.isEmpty()) || (mLogFileName == null || mLogFileName.isEmpty()))
				return;
			
			if(logFile == null)
				return;
			
			// The FileWriter opens in append mode, and each call opens, writes one line and closes
			// the file.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			// The "%1s" specifiers only set a minimum width of 1, so each value prints in full, as
			// "stamp [tag]:msg" plus CRLF.
			String log = String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), TAG, msg);
			buf.write(log);
			buf.flush();
			buf.close();
		}catch (IOException e) {
			// Failures are reported only to logcat under this class's own tag and are never passed
			// back to the caller.
			Log.e(LogHelper.TAG, "Unable to log exception to file." + e.getMessage());
		}catch (Exception e) {
			Log.e(LogHelper.TAG, "logToFile exception to file." + e.getMessage());
		}
	}
	
	/**
	 * 
	 * @param context : 컨텍스트
	 * @param logPath : 로그 파일 경로
	 * @param logFilename : 로그 파일 이름
	 * @param displayLog : true 인 경우 LogCat에 로그를 출력한다.
	 * @param writeFileLog : true 인 경우 for file 에 로그를 기록한다. 
	 */
	public static void logInit(Context context, String logPath, String logFilename, boolean displayLog, boolean writeFileLog){
		mContext = context;
		mLogPath = logPath;
		mLogFileName = logFilename;
		DISPLAY_LOG = displayLog;
		WRITE_FILE_LOG = writeFileLog;
		// When file logging is off, no file is touched and logFile keeps any value from an earlier
		// init.
		if (!writeFileLog)
			return;
		
		logFile = new File(logPath, mLogFileName);
		if(!logFile.exists()){
			logFile.getParentFile().mkdirs();
			try{
				logFile.createNewFile();
			}catch(IOException e){
				e.printStackTrace();
			}
		}	
		
		// The limit is 1024*1024*6 = 6,291,456 bytes; a larger file is deleted and recreated
		// empty, but size is checked only here, not on each write.
		if(logFile.length() > (1024*1024*6)){
			try{
				logFile.delete();
				logFile.createNewFile();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
