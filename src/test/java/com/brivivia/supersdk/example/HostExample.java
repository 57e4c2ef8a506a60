/*
 * Runs the plug-in end to end under Robolectric as a host would. It starts the local login-verify
 * server and creates a JiuYouSDKPlugin on the Application. After replaying the host's lifecycle
 * calls, it installs a printing ResultListener and StateChangeCallback. It then drives login, role
 * report, pay, logout and exit, printing each step and what the game receives. Because results
 * arrive later on the main looper, settle runs after each call that answers asynchronously so that
 * the printed lines come out in order.
 */
package com.brivivia.supersdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import com.brivivia.supersdk.common.bean.PayInfoBean;
import com.brivivia.supersdk.common.bean.RoleInfoBean;
import com.brivivia.supersdk.common.bean.UserInfo;
import com.brivivia.supersdk.connection.AbsSdkPlugin;
import com.brivivia.supersdk.plugin.JiuYouSDKPlugin;
import com.sun.net.httpserver.HttpServer;

import loginverify.LoginVerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part, under Robolectric: joins the plug-in as the game and the SDK core do, calls
 * each plug-in method and prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the plug-in's debug lines, to stdout between
        // the host's own lines.
        ShadowLog.stream = System.out;
        // Started before the plug-in exists so the login below can reach verify_url; it is stopped
        // at the end.
        HttpServer verifyServer = LoginVerifyServer.start();
        Application application = RuntimeEnvironment.getApplication();
        JiuYouSDKPlugin plugin = new JiuYouSDKPlugin(application);
        plugin.onApplicationCreate(application);
        plugin.onUSDKInit();
        // setup() takes the activity through create, start and resume, so the plug-in's tracker
        // already holds it as the current activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onCreate(activity);
        plugin.onResume(activity);
        // Set before login because results are delivered only when their posted runnable runs, and
        // they go to whatever listener is set at that moment.
        plugin.setResultListener(new AbsSdkPlugin.ResultListener() {
            public void onLoginSuccess(UserInfo userInfo) {
                System.out.println("game: login success, userId=" + userInfo.getUserId() + " token=" + userInfo.getToken());
            }

            public void onLoginFailed(String msg) {
                System.out.println("game: login failed: " + msg);
            }

            public void onPaySuccess() {
                System.out.println("game: pay success");
            }

            public void onPayFailed(String msg) {
                System.out.println("game: pay failed: " + msg);
            }
        });
        plugin.setStateChangeCallback(new AbsSdkPlugin.StateChangeCallback() {
            public void onLogout() {
                System.out.println("game: logged out");
            }

            public void onSwitchAccount(String userId, String token) {
                System.out.println("game: switched to userId=" + userId);
            }
        });

        System.out.println("host: login");
        plugin.login(activity);
        settle();
        System.out.println("host: setGameRoleInfo");
        plugin.setGameRoleInfo(new RoleInfoBean("r1", "Hero", "12", "s1", "Zone 1"), true);
        // Reads what UCGameSdk recorded from submitRoleData, which shows the role fields as the
        // channel received them.
        System.out.println("channel SDK got role data: " + UCGameSdk.defaultSdk().getLastRoleData());
        System.out.println("host: pay (the player closes the pay screen without paying)");
        // Left to itself, UCGameSdk closes the pay screen without an order, so the game is
        // expected to print a pay failure.
        plugin.pay(activity, new PayInfoBean("{\"amount\":\"6.00\",\"cpOrderId\":\"cp1\",\"accountId\":\"10001\",\"sign\":\"s\"}"));
        settle();
        System.out.println("host: logout");
        plugin.logout(activity);
        settle();
        System.out.println("host: exit");
        // A null role is passed; exit is expected to finish the activities and kill the process,
        // which Robolectric records without ending the JVM.
        plugin.exit(activity, null);
        settle();
        System.out.println("activity finishing: " + activity.isFinishing() + ", process killed: " + ShadowProcess.wasKilled(Process.myPid()));
        verifyServer.stop(0);
    }

    /** Lets the main looper and the verify thread run for a moment. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms bound the wait at about half a second, with the main looper idled
        // in each round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
