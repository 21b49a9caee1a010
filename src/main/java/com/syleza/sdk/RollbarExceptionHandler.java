package com.syleza.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reports crashes whose stack trace mentions the SDK package, then always hands the crash to the
 * handler that was installed before this one.
 */
class RollbarExceptionHandler implements Thread.UncaughtExceptionHandler {

    Context context;
    String appId;
    Thread.UncaughtExceptionHandler defaultHandler;

    public RollbarExceptionHandler(Context context, String appId) {
        this.context = context;
        this.appId= appId;
        // Captured at construction, so this is the handler that was the default before this one
        // was installed.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }


    class ReportTask extends AsyncTask<Void, Void, Void> {
        Thread thread;
        String stackTrace;

        public ReportTask(@NonNull Thread thread, @NonNull String stackTrace) {
            this.thread = thread;
            this.stackTrace = stackTrace;
        }

        @Override
        protected Void doInBackground(Void... args) {
            sendReport(thread, stackTrace);
            return null;
        }
    }

    void sendReport(@NonNull Thread thread, @NonNull String stackTrace) {
        OutputStream out = null;
        HttpURLConnection httpCon = null;
        try {
            URL url = new URL("https://api.rollbar.com/api/1/item/");
            httpCon= (HttpURLConnection) url.openConnection();
            httpCon.setRequestMethod("POST");
            httpCon.setDoOutput(true);
            httpCon.setRequestProperty("content-type", "application/json");

            // The payload is built after the stream is opened. Any failure lands in the catch
            // below and is only printed, never rethrown.
            out = httpCon.getOutputStream();
            byte[] payload = buildPayload(this.context, thread, stackTrace).toString().getBytes("UTF-8");

            out.write(payload);
            out.flush();
            // The output stream has already opened the connection, so this connect() call has no
            // further effect.
            httpCon.connect();
            // Blocks until the server replies. The code is only logged.
            int responseCode = httpCon.getResponseCode();

            SdkUtils.log(LogLevel.DEBUG, "AiqUncaughtExceptionHandler", "sendReport; responseCode: " + responseCode);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both the success and failure paths, so the stream and connection are always
            // released.
            SdkUtils.closeQuietly(out);
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        String stackTrace = Log.getStackTraceString(e);
        // Traces that do not mention the SDK package are not sent and go straight to
        // defaultHandler.
        if (stackTrace.contains("com.syleza.sdk")) {
            // Sent from an AsyncTask background thread because uncaughtException may run on the
            // main thread, where network calls are not allowed. This thread waits for the report,
            // since defaultHandler ends the process.
            try {
                new ReportTask(thread, stackTrace).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        defaultHandler.uncaughtException(thread, e);
    }

    /**
     * If the package lookup or any put throws, the object is returned holding only what was put
     * before the failure, which may be nothing.
     */
    JSONObject buildPayload(@NonNull Context context, @NonNull Thread thread, @NonNull String stackTrace) {
        JSONObject postParams = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The timestamp is in whole seconds as a string, e.g. 1234567 ms becomes "1234".
            postParams.put("access_token", "YOUR_ROLLBAR_ACCESS_TOKEN")
                    .put("data", new JSONObject()
                            .put("environment", "Production")
                            .put("body", new JSONObject().put("message", new JSONObject().put("body", stackTrace))
                                    .put("level", "error")
                                    .put("timestamp", Long.toString(System.currentTimeMillis() / 1000))
                                    .put("code_version", SdkUtils.getSdkVersion())
                                    .put("platform", "android")
                                    .put("language", "java")
                                    .put("context", "refer_to_the_message")
                                    .put("client", new JSONObject()
                                            .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                                            .put("os_version", Build.VERSION.SDK)
                                            .put("app_version", info.versionName)
                                            .put("identifier", context.getPackageName())
                                            .put("build_number", Build.VERSION.RELEASE))
                                    .put("person", new JSONObject().put("id", appId))
                                    .put("custom", new JSONObject().put("user_id", SdkUtils.getUserId(context))
                                            .put("app_id", appId)
                                            .put("sdk_version", SdkUtils.getSdkVersion()))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postParams;
    }
}
