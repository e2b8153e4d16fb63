/*
 * Keeps an FTP control connection to port 21 of EfisOptions.aeolusAddress open by logging in over
 * a plain socket and sending NOOP about every 40 ms on a background thread. The static enabled
 * flag, set from any thread through setEnabled, gates the loop. runConnectionLoop clears that flag
 * on entry, so a setEnabled(true) made before the background thread starts is lost. While the task
 * is disabled, or after a failure drops the socket, the loop wakes every 5 s. When the task is
 * cancelled it sends QUIT and closes the socket.
 */
package com.alravio.efis;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class FtpKeepAliveTask extends AsyncTask<Void, Void, Void> {
    /**
     * Volatile so that a change made on another thread is seen by the loop thread without locking.
     */
    public static volatile boolean enabled;

    private String readResponse(Socket s, BufferedReader BufferIn) {
        // Returns null for a null socket, for an IOException, or when the server has closed the
        // stream; callers treat null as failure.
        if (s == null)
            return null;
        // Read buffer.
        String readData = null;
        try {
            readData = BufferIn.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return readData;
    }

    /**
     * Closes the socket, if there is one, and returns null for the caller to hold instead.
     */
    private Socket close(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setEnabled(boolean enabled) {
        FtpKeepAliveTask.enabled = enabled;
    }

    private boolean sendLine(Socket s, BufferedWriter bufferedWriter, String line) {
        if (s == null)
            return false;
        try {
            // FTP commands end with CRLF; the flush pushes the line out at once instead of leaving
            // it in the buffer.
            bufferedWriter.write(line + "\r\n");
            bufferedWriter.flush();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    protected Void runConnectionLoop(Void... params) {
        enabled = false;

        Log.d("TalosFTPClient", "doInBackground in");
        Socket s = null;
        BufferedReader BufferIn = null;
        BufferedWriter bufferedWriter = null;
        while (!isCancelled()) {
            if (!enabled) {
                try {
                    // No connection is opened while disabled; a socket that is already open is
                    // kept but gets no NOOP.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // Login needs the replies 220, 331 and 230 in that order. Any other reply closes s and
            // sets it to null, and the next attempt follows after the 5 s sleep.
            if (s == null) {
                try {

                    Log.d("TalosFTPClient", "Connecting");

                    s = new Socket(EfisOptions.aeolusAddress, 21);

                    BufferIn = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

                    // readLine takes only the first line of the reply. The checks look for a code
                    // followed by a space, so a multi-line reply such as one beginning "220-"
                    // counts as a failure.
                    String readData = readResponse(s, BufferIn);

                    // Check response code.
                    if (readData != null && readData.startsWith("220 ")) {
                        // Connected. Send username
                        String username = "pi";
                        sendLine(s, bufferedWriter, "USER " + username);
                        readData = readResponse(s, BufferIn);
                        if (readData != null && readData.startsWith("331 ")) {
                            // Prompted for password. Send password.
                            String password = "FTP_PASSWORD_PLACEHOLDER";
                            sendLine(s, bufferedWriter, "PASS " + password);
                            readData = readResponse(s, BufferIn);
                            if (readData != null && readData.startsWith("230 ")) {
                                // Logged in.
                            }
                            else {
                                s = close(s);
                            }
                        } else {
                            s = close(s);
                        }
                    } else {
                        s = close(s);
                    }
                } catch (IOException e) {
                    s = close(s);
                    e.printStackTrace();
                }
            }

            if (s != null) {
                boolean send_result;
                // isConnected reports whether the socket ever connected, so a dropped link is
                // detected through the NOOP write or the reply read failing.
                if (s.isConnected()) {
                    // Each reply is read, so that unread replies never fill the buffers and block
                    // the server and then this write.
                    send_result = sendLine(s, bufferedWriter, "NOOP") && readResponse(s, BufferIn) != null;
                } else {
                    send_result = false;
                    Log.d("TalosFTPClient", "Disconnected");
                }
                if (!send_result) {
                    s = close(s);
                    Log.d("TalosFTPClient", "could not send");
                }
            }
            try {
                // The wait is 5 s between reconnect attempts and 40 ms between NOOPs while
                // connected.
                if (s == null)
                    Thread.sleep(5000);
                else
                    Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // sendLine and close both accept a null socket, so leaving with no connection sends
            // nothing and closes nothing.
            sendLine(s, bufferedWriter, "QUIT");
        }
        finally {
            close(s);
        }
        Log.d("TalosFTPClient", "doInBackground out");
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runConnectionLoop(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
