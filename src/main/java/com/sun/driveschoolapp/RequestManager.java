/*
 * Performs HTTP GET requests, either synchronously through sendRequest or on a pool thread through
 * sendRequestAsync. RequestAsyncTask calls sendRequest repeatedly until it gets a non-empty body
 * or runs out of attempts. It then reads the success flag that sendRequest left in a ThreadLocal
 * on the same worker thread. The result reaches the caller through RequestHandler.onComplete on
 * the main thread, optionally behind a progress dialog.
 */
package com.sun.driveschoolapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestManager {
    // Set by sendRequest on the thread that ran it, so requests running at once keep their own status.
    private final ThreadLocal<Boolean> complete = new ThreadLocal<Boolean>();
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private final int TIMEOUT=30000;
    /**
     * Holds only the most recently started task.
     */
    private RequestAsyncTask task = null;

    public RequestManager() {

    }

    /**
     * Returns the body with its line breaks removed, since readLine drops them. On failure it
     * returns whatever was read before the error, often an empty string, and sets the flag to
     * false.
     */
    public String sendRequest(String reqest_url) {
        StringBuffer sb = new StringBuffer("");
        InputStream inputStream = null;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(reqest_url);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setReadTimeout(TIMEOUT);
            httpConnection.setConnectTimeout(TIMEOUT);
            httpConnection.connect();
            inputStream = httpConnection.getInputStream();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }
            // Set to true only after the whole body has been read.
            complete.set(true);
            buffer.close();
        } catch (Exception e) {
            complete.set(false);
            System.out.println("Exception in Request Manager >>> "+e.toString());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (httpConnection != null) httpConnection.disconnect();
            } catch (IOException e) {
                System.out.println("Exception in Finally Request Manager >>> "+e.toString());
            }
        }
        return sb.toString();
    }

    public void sendRequestAsync(String reqest_url, int retrycount, boolean progressneeded, String setMessage, Context context, RequestHandler handler) {
        task = new RequestAsyncTask(handler, retrycount, progressneeded, setMessage, context);
        // The thread-pool executor lets several requests run at once instead of queueing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {reqest_url});
    }

    public interface RequestHandler {
        /**
         * status is true only when the last attempt read its whole body without an exception.
         */
        public void onComplete(boolean status, String result);
    }

    private class RequestAsyncTask extends AsyncTask<String, Void, String> {
        RequestHandler handler;
        private ProgressDialog pDialog;
        private boolean progressneeded;
        private int retrycount = 1;
        /**
         * Shadows the outer ThreadLocal, which is why doInBackground reaches that one through
         * RequestManager.this.
         */
        private boolean complete;
        Context context;
        String setMessage;

        public RequestAsyncTask(RequestHandler handler, int retrycount, boolean progressneeded, String setMessage, Context context) {
            this.handler = handler;
            this.retrycount = retrycount;
            this.progressneeded = progressneeded;
            this.setMessage = setMessage;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if (progressneeded) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(setMessage);
                pDialog.show();
                // Cancelling the dialog cancels the task; AsyncTask then skips onPostExecute, so
                // the handler is not called.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        try {
                            if (!RequestAsyncTask.this.isCancelled()) {
                                RequestAsyncTask.this.cancel(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        protected String doInBackground(String... param) {
            String result = null;
            // For example, with retrycount 3, if the first two calls return empty and the third
            // returns a body, the loop stops after the third; a retrycount of zero leaves result
            // null.
            for (int i = 0; i < retrycount; i++) {
                // Spaces are encoded as %20 so the URL parses; all other characters are passed
                // through as given.
                result = sendRequest(param[0].replace(" ", "%20"));
                if (result.length() > 0) {
                    break;
                }
            }
            // Read here because sendRequest ran on this same worker thread; an unset value counts
            // as false.
            complete = Boolean.TRUE.equals(RequestManager.this.complete.get());
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A failure while dismissing the dialog is only logged and does not stop the
                // callback below.
                if (progressneeded) {
                    pDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.onComplete(complete, result);
        }
    }
}
