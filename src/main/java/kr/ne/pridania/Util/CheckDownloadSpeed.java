/*
 * Times the download of one file over HTTPS and logs the elapsed seconds, two rates and the byte
 * count. startTest launches an AsyncTask: onPreExecute records the start time, doInBackground
 * reads the whole response to count its bytes, and onPostExecute records the end time and logs the
 * figures. The results are only logged and never returned to the caller.
 */
package kr.ne.pridania.Util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import kr.ne.pridania.aar.LogHelper;

public class CheckDownloadSpeed {
    private static final String TAG = CheckDownloadSpeed.class.getSimpleName();

    private int POOR_BANDWIDTH = 150;
    private int AVERAGE_BANDWIDTH = 550;
    private int GOOD_BANDWIDTH = 2000;

    private String downloadURL = ServerAddress.HTTPS_SERVER_ADDRESS + "/avatar/test.jpg";

    public void setDownloadURL(String downloadURL){
        this.downloadURL = downloadURL;
    }

    /**
     * A null URL means the test doesn't run.
     */
    public void startTest(){
        if(downloadURL != null) {
            new DownloadTest().execute(downloadURL);
        }
    }

    private class DownloadTest extends AsyncTask<String, Void, Void> {
        private long startTime;
        private long endTime;
        private long fileSize;

        @Override
        protected void onPreExecute() {
            // Taken on the UI thread before the connection opens, so the measured time includes
            // connection setup and the delay before onPostExecute runs.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(String... strings) {

            String imageURL = strings[0];
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(imageURL).openConnection();

                connection.setUseCaches(false);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                try {
                    // Read bytes to the Buffer until there is nothing more to read(-1).
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int read;

                    // Reads up to 1024 bytes at a time until read returns -1 at end of stream.
                    while ((read = inputStream.read(data)) != -1) {
                        buffer.write(data, 0, read);
                    }

                    buffer.toByteArray();
                    // Gives the total number of bytes received. If any exception occurs, this
                    // stays 0 and onPostExecute still runs.
                    fileSize = buffer.size();
                }finally {
                    inputStream.close();
                }
            } catch(Exception ex){
                LogHelper.e(TAG, "Error while downloading image. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            endTime = System.currentTimeMillis();

            //calculate time taken for download
            double timeTakenMills = Math.floor(endTime - startTime);  // time taken in milliseconds
            double timeTakenSecond = timeTakenMills / 1000;
            // Uses a fixed 1024 rather than fileSize. For example, 2000 ms gives 2.0 s and
            // round(1024 / 2.0) = 512.
            int kilobytePerSec = (int) Math.round(1024 / timeTakenSecond);

            // This is bytes per millisecond. For example, 51200 bytes in 2000 ms is 25.6, which
            // Math.round turns into 26.
            double speedBps = Math.round(fileSize / timeTakenMills);

            LogHelper.d(TAG, "Time taken in secs: " + timeTakenSecond);
            LogHelper.d(TAG, "Kb per sec: " + kilobytePerSec);
            LogHelper.d(TAG, "Download Speed: " + speedBps);
            LogHelper.d(TAG, "File size in kb: " + fileSize);
        }
    }
}
