/*
 * Uploads one file from the app's assets to the FTP server at EfisOptions.aeolusAddress on a
 * background thread, then gives an UploadListener a message and a success flag on the UI thread.
 * doInBackground takes params[0] as the asset path and params[1] as the remote path. It records
 * the outcome in the result and message fields, and onPostExecute passes those fields on through
 * reportResult. The Integer that doInBackground returns is always null and plays no part in the
 * report.
 */
package com.alravio.efis;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public class AeolusUploadTask extends AsyncTask<String, Void, Integer> {

    private UploadListener listener;
    private static String username = "pi";
    private static String password = "FTP_PASSWORD_PLACEHOLDER";
    /**
     * Holds storeFile's return value; it stays false if login is refused or an exception is thrown
     * before the store.
     */
    boolean result = false;
    String message = "";

    public AeolusUploadTask(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Log.d("AeolusFTPClient","doInBackground");

        String filePath = params[0];
        String destination_path =params[1];

        FTPClient ftpClient = new FTPClient();

        try {
            ftpClient.connect(InetAddress.getByName(EfisOptions.aeolusAddress));
            // If login is refused no transfer is tried and message stays empty, so the listener
            // gets an empty message with flag 0.
            boolean login_result = ftpClient.login(username, password);
            if (login_result) {
                ftpClient.enterLocalPassiveMode();
                // Binary mode sends the asset's bytes unchanged, where FTP's ASCII type may
                // rewrite line endings.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                InputStream inputStream;
                try {
                    inputStream = App.appContext.getAssets().open(filePath);
                } catch (IOException e) {
                    Log.d("AeolusFTPClient","could not get assets");
                    // Rethrown so that the outer catch records the failure message.
                    throw e;
                }
                try {
                    result = ftpClient.storeFile(destination_path, new BufferedInputStream(inputStream));
                } finally {
                    // Runs in a finally block, so the asset stream is closed even when storeFile
                    // throws.
                    inputStream.close();
                }
                if (result) {
                    message = filePath + " file uploaded ok";
                    Log.d("AeolusFTPClient","upload ok");
                }
                else {
                    message = filePath + " file failed to upload";
                    Log.d("AeolusFTPClient","upload failed");
                }
            }
        } catch (Exception e) {
            message = filePath + ": failed to upload";
            e.printStackTrace();
        }
        // Runs after both success and failure so the connection is ended either way; an error here
        // replaces the message set by the upload step.
        try {
            ftpClient.logout();
            ftpClient.disconnect();
        } catch (IOException e) {
            message = filePath + ": failed to close connection";
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        reportResult(result);
    }

    protected void reportResult(Integer result) {
        // Reports the result field, not the parameter, which is always null.
        listener.onUploadResult(message, this.result ? 1 : 0);
    }

    public interface UploadListener {
        public void onUploadResult(java.lang.String message, int upload_ok);
    }
}
