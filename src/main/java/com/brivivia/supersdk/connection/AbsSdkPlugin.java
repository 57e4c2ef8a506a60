/*
 * Base class that a channel plug-in extends: the constructor loads usdk_config.properties and
 * registers an ActivityTracker on the Application, so static fields follow the live activities and
 * the current one. Subclasses implement the lifecycle and game calls and report outcomes through
 * the notify methods, which post to the main looper so the game's ResultListener runs on the UI
 * thread. tokenVerify posts a channel sid to verify_url and parses the JSON reply.
 * createUsdkUserInfo and setCurrentUser then turn that reply into the user that isLogin checks.
 * finishAllActivitys and killProcess are there to end the app.
 */
package com.brivivia.supersdk.connection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.brivivia.supersdk.common.bean.PayInfoBean;
import com.brivivia.supersdk.common.bean.RoleInfoBean;
import com.brivivia.supersdk.common.bean.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of a channel plug-in. The host creates it with its Application, forwards the lifecycle and
 * the game's calls, and gets the results through the listener and callback that the game sets.
 * The channel's settings come from usdk_config.properties on the class path.
 */
public abstract class AbsSdkPlugin {
    /**
     * Static so that the static debug helper can log without an instance.
     */
    private static final String TAG = "USDK";

    /** Live activities, oldest first, learned from the Application's lifecycle callbacks. */
    private static final List<Activity> sActivities = new ArrayList<>();
    /**
     * The activity last created or resumed; null before the first one exists and after the last
     * one is destroyed.
     */
    private static Activity sCurrentActivity;

    /**
     * Application context; the constructor casts it to Application, so the context passed in must
     * belong to an Application.
     */
    private final Context mContext;
    /**
     * Holds the keys sdk_params, orientation and verify_url; left empty when the resource can't be
     * read, so lookups then return null.
     */
    private final Properties mSettings = new Properties();
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null; each notify method reads it only when its posted runnable runs, so a result is
     * dropped if no listener is set by then.
     */
    private ResultListener mResultListener;
    private StateChangeCallback mStateChangeCallback;
    /**
     * null means logged out; isLogin depends only on this field.
     */
    private UserInfo mCurrentUser;
    /**
     * Last role that the game passed to setGameRoleInfo, left for subclasses to read.
     */
    protected RoleInfoBean mGameRole;

    public AbsSdkPlugin(Context context) {
        mContext = context.getApplicationContext();
        try (InputStream in = AbsSdkPlugin.class.getClassLoader().getResourceAsStream("usdk_config.properties")) {
            mSettings.load(in);
        } catch (IOException e) {
            // Only an IOException is caught here; the settings then stay empty and every getter
            // sees missing keys.
            debug("settings not read->" + e.getMessage());
        }
        ((Application) mContext).registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * The host examples call onApplicationCreate, onUSDKInit, onCreate and onResume in that order
     * before any game call.
     */
    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfoBean payInfo);

    public abstract void exit(Activity activity, RoleInfoBean roleInfoBean);

    /**
     * The base keeps only the role and ignores isCreate; subclasses that override this still see
     * the stored role in mGameRole.
     */
    public void setGameRoleInfo(RoleInfoBean gameRole, boolean isCreate) {
        mGameRole = gameRole;
    }

    /**
     * Replacing the listener also changes who receives results that were posted earlier but have
     * not run yet.
     */
    public void setResultListener(ResultListener resultListener) {
        mResultListener = resultListener;
    }

    /**
     * May be set to null; the tests expect an account switch to fail back to the channel SDK when
     * no callback is set.
     */
    public void setStateChangeCallback(StateChangeCallback stateChangeCallback) {
        mStateChangeCallback = stateChangeCallback;
    }

    public StateChangeCallback getStateChangeCallback() {
        return mStateChangeCallback;
    }

    public boolean isLogin() {
        return mCurrentUser != null;
    }

    /**
     * Passing null makes isLogin false again.
     */
    protected void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    /**
     * Uses the application context, so a toast can show even after its activity is gone.
     */
    protected void showMsg(final String msg) {
        runOnUiThread(() -> Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Always posts, even on the main thread, so the runnable runs after the current call returns
     * rather than inline.
     */
    protected void runOnUiThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    protected void finishAllActivitys() {
        // Iterates over a copy, so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<>(sActivities)) {
            activity.finish();
        }
    }

    protected void killProcess() {
        // Ends this app's own process; under Robolectric the kill is only recorded, and
        // ShadowProcess.wasKilled reports it.
        Process.killProcess(Process.myPid());
    }

    /**
     * Raw string of the sdk_params key, or null when that key is absent.
     */
    protected String getSDKParams() {
        return mSettings.getProperty("sdk_params");
    }

    protected int getOrientation() {
        // Integer.parseInt throws NumberFormatException when the key is missing (null) or not a
        // whole number.
        return Integer.parseInt(mSettings.getProperty("orientation"));
    }

    protected void notifyLoginSuccess(final UserInfo userInfo) {
        // As with the other notify methods, delivery is posted, so a caller on a worker thread
        // never calls into the game directly.
        runOnUiThread(() -> {
            if (mResultListener != null) {
                mResultListener.onLoginSuccess(userInfo);
            }
        });
    }

    protected void notifyLoginFailed(final String msg) {
        runOnUiThread(() -> {
            if (mResultListener != null) {
                mResultListener.onLoginFailed(msg);
            }
        });
    }

    protected void notifyPaySuccess() {
        runOnUiThread(() -> {
            if (mResultListener != null) {
                mResultListener.onPaySuccess();
            }
        });
    }

    protected void notifyPayFailed(final String msg) {
        runOnUiThread(() -> {
            if (mResultListener != null) {
                mResultListener.onPayFailed(msg);
            }
        });
    }

    /**
     * Asks the login-verify server at verify_url to verify the sid, on the calling thread. The sid
     * and the other params are posted as a form; the reply is JSON.
     */
    protected TokenVerifyResponse tokenVerify(Activity activity, String sid, Hashtable<String, Object> params)
            throws IOException, JSONException {
        // Builds a URL-encoded form: sid "sid_10001_1" with params {channel=9} gives
        // "sid=sid_10001_1&channel=9". Hashtable sets no entry order, and String.valueOf turns a
        // null value into "null".
        StringBuilder form = new StringBuilder("sid=").append(URLEncoder.encode(sid, "UTF-8"));
        for (Map.Entry<String, Object> param : params.entrySet()) {
            form.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        // With verify_url missing, new URL(null) throws MalformedURLException, which is an
        // IOException, as a refused connection also is.
        HttpURLConnection connection = (HttpURLConnection) new URL(mSettings.getProperty("verify_url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Closing the body stream before reading the reply completes the request.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        JSONObject reply;
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // "\\A" matches only at the start of input, so next() returns the whole reply body as
            // one token.
            reply = new JSONObject(scanner.useDelimiter("\\A").next());
        }
        TokenVerifyResponse response = new TokenVerifyResponse();
        // The opt getters never throw: a missing success reads as false and a missing string reads
        // as "".
        response.success = reply.optBoolean("success");
        response.respMsg = reply.optString("msg");
        response.userId = reply.optString("userId");
        response.token = reply.optString("token");
        response.uSdkChannelJson = reply.optString("channelJson");
        return response;
    }

    protected UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        // Only userId and token are carried over; success, respMsg and the channel JSON stay in
        // the response.
        return new UserInfo(response.userId, response.token);
    }

    /** The login-verify server's answer; uSdkChannelJson is the channel's own JSON. */
    public static class TokenVerifyResponse {
        /**
         * Public so that subclasses can read it; the private fields are set by tokenVerify and
         * read through the getters.
         */
        public String uSdkChannelJson;
        private boolean success;
        private String respMsg;
        private String userId;
        private String token;

        public boolean isSuccess() {
            return success;
        }

        public String getRespMsg() {
            return respMsg;
        }
    }

    /** Login and pay results for the game, delivered on the UI thread. */
    public interface ResultListener {
        void onLoginSuccess(UserInfo userInfo);

        void onLoginFailed(String msg);

        void onPaySuccess();

        void onPayFailed(String msg);
    }

    /** Account changes that start in the channel SDK. */
    public interface StateChangeCallback {
        void onLogout();

        void onSwitchAccount(String userId, String token);
    }

    /**
     * Static so it only touches the static list; each plug-in constructor registers one more
     * tracker on its Application.
     */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Newly created activities go to the end of the list and become current at once.
            sActivities.add(activity);
            sCurrentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            sCurrentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            sActivities.remove(activity);
            if (sCurrentActivity == activity) {
                // Falls back to the newest remaining activity: with [A, B] and B current,
                // destroying B makes A current; destroying a non-current activity leaves the
                // current one as it is.
                sCurrentActivity = sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
            }
        }

        /**
         * The remaining callbacks are required by the interface and deliberately do nothing.
         */
        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
