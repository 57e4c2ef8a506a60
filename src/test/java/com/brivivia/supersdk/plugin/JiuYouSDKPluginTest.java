/*
 * Robolectric tests of JiuYouSDKPlugin against the local login-verify server and a fresh
 * UCGameSdk. setUp starts the server and joins a new plug-in exactly as the host does. The
 * listener and callback append one string per event to results, and next and await idle the main
 * looper until something arrives. Each test then checks login, init retry, pay outcomes, logout,
 * exit, role reports and account switches through those strings, the SDK's recorded calls, the
 * latest toast and Robolectric's process shadow.
 */
package com.brivivia.supersdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.brivivia.supersdk.common.bean.PayInfoBean;
import com.brivivia.supersdk.common.bean.RoleInfoBean;
import com.brivivia.supersdk.common.bean.UserInfo;
import com.brivivia.supersdk.connection.AbsSdkPlugin;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import loginverify.LoginVerifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JiuYouSDKPluginTest {
    /**
     * A complete pay request in JSON, with the amount as a string; the pay tests send it
     * unchanged.
     */
    private static final String PAY_DATA = "{\"callbackInfo\":\"cb\",\"amount\":\"6.00\",\"notifyUrl\":\"http://127.0.0.1/n\","
            + "\"cpOrderId\":\"cp1\",\"accountId\":\"10001\",\"sign\":\"s\"}";

    /**
     * Events in arrival order; next removes from the front, so each assertion consumes exactly one
     * event and any leftover shows up in the empty-list checks.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Each event becomes "kind:detail", for example "loginSuccess:jy_10001" or "payFailed:" plus
     * the message.
     */
    private final AbsSdkPlugin.ResultListener resultListener = new AbsSdkPlugin.ResultListener() {
        public void onLoginSuccess(UserInfo userInfo) {
            results.add("loginSuccess:" + userInfo.getUserId());
        }

        public void onLoginFailed(String msg) {
            results.add("loginFailed:" + msg);
        }

        public void onPaySuccess() {
            results.add("paySuccess");
        }

        public void onPayFailed(String msg) {
            results.add("payFailed:" + msg);
        }
    };
    private final AbsSdkPlugin.StateChangeCallback stateChangeCallback = new AbsSdkPlugin.StateChangeCallback() {
        public void onLogout() {
            results.add("logout");
        }

        public void onSwitchAccount(String userId, String token) {
            results.add("switch:" + userId);
        }
    };
    /**
     * These four fields are replaced each time startPlugin runs.
     */
    private HttpServer server;
    private JiuYouSDKPlugin plugin;
    private Activity activity;
    private UCGameSdk sdk;

    @Before
    public void setUp() throws Exception {
        server = LoginVerifyServer.start();
        startPlugin();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Joins the plug-in as its host does; the channel SDK starts fresh. */
    private void startPlugin() {
        // Dropping the singleton gives the next defaultSdk call a new instance, with init count 0,
        // no receivers, account "10001" and the sid counter back at zero.
        UCGameSdk.reset();
        sdk = UCGameSdk.defaultSdk();
        Application application = RuntimeEnvironment.getApplication();
        plugin = new JiuYouSDKPlugin(application);
        plugin.onApplicationCreate(application);
        plugin.onUSDKInit();
        // A real activity is created so that the plug-in's tracker records it and the SDK calls
        // get a non-null activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onCreate(activity);
        plugin.onResume(activity);
        plugin.setResultListener(resultListener);
        plugin.setStateChangeCallback(stateChangeCallback);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms pauses (about 5 s), idling the main looper each round
        // so that posted SDK events and results run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Re-checks after the loop, so a timeout fails with "timed out" instead of returning
        // silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private String next() throws InterruptedException {
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    private void login() throws InterruptedException {
        plugin.login(activity);
        // The expected id joins the SDK's default account "10001" with the jy_ prefix that the
        // verified login returns.
        assertEquals("loginSuccess:jy_10001", next());
    }

    @Test
    public void login_givesTheVerifiedUser_andInitialisesOnce() throws Exception {
        login();
        assertTrue(plugin.isLogin());
        login();
        // A second login must not run initSdk again, so the SDK counts exactly one init.
        assertEquals(1, sdk.getInitCount());
    }

    @Test
    public void login_failsWhenInitFails_andRetriesInit() throws Exception {
        // With a null activity, initSdk throws "activity is null" and the plug-in reports it as a
        // login failure; the successful login that follows shows init is tried again.
        plugin.login(null);
        assertEquals("loginFailed:渠道SDK初始化异常->activity is null", next());
        login();
    }

    @Test
    public void login_outsideTheMainProcess_hasNoGameId() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName() + ":remote", Process.myPid(), null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // Restarts after changing the process list so the new plug-in's init sees it; the expected
        // failure shows game id 0 reaching the SDK.
        startPlugin();
        plugin.login(activity);
        assertEquals("loginFailed:渠道SDK初始化失败->desc:game id is not valid: 0", next());
    }

    @Test
    public void login_failsWhenVerifyRefusesOrIsDown() throws Exception {
        // Sid "sid_guest_1" (the first sid of this fresh SDK) is refused by the verify server, and
        // its message is passed to the game.
        sdk.setAccount("guest");
        plugin.login(activity);
        assertEquals("loginFailed:sid not issued by the channel: sid_guest_1", next());
        // With the server gone the request throws, the game gets the plug-in's generic login
        // message, and no user is stored.
        server.stop(0);
        plugin.login(activity);
        assertEquals("loginFailed:登录失败.", next());
        assertFalse(plugin.isLogin());
    }

    @Test
    public void logout_tellsTheGame() throws Exception {
        login();
        // The SDK's logout event reaches the plug-in, which tells the game through
        // StateChangeCallback.onLogout.
        plugin.logout(activity);
        assertEquals("logout", next());
    }

    @Test
    public void logoutAndPay_beforeInit_fail() throws Exception {
        // Without a login the SDK was never initialised: the pay failure reaches the listener,
        // while the logout failure only shows as a toast and adds nothing to results.
        plugin.logout(activity);
        plugin.pay(activity, new PayInfoBean(PAY_DATA));
        assertEquals("payFailed:支付失败.sdk is not initialised", next());
        assertEquals("退出账号失败.sdk is not initialised", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pay_succeedsOnlyWithAnOrderSinceThisPay_elseFails() throws Exception {
        login();
        // With an order created, the SDK sends the order event before the closing event, and the
        // game gets paySuccess.
        sdk.setCreateOrderOnPay(true);
        plugin.pay(activity, new PayInfoBean(PAY_DATA));
        assertEquals("paySuccess", next());
        sdk.setCreateOrderOnPay(false);
        // This pay closes with no order of its own, so the order from the previous pay must not
        // count and the game gets the cancel message.
        plugin.pay(activity, new PayInfoBean(PAY_DATA));
        assertEquals("payFailed:支付取消", next());
    }

    @Test
    public void pay_withEmptyOrMalformedData_fails() throws Exception {
        login();
        // Empty pay data fails before reaching the SDK; malformed JSON fails with the plug-in's
        // pay-failure prefix followed by the parser's message.
        plugin.pay(activity, new PayInfoBean(""));
        assertEquals("payFailed:server pay data is null", next());
        plugin.pay(activity, new PayInfoBean("{amount"));
        assertTrue(next().startsWith("payFailed:支付失败."));
    }

    @Test
    public void exit_finishesActivitiesAndKillsTheProcess() throws Exception {
        login();
        // Exit is answered by an SDK event, which is why the test waits for the activity to finish
        // before checking the recorded kill.
        plugin.exit(activity, null);
        await(activity::isFinishing);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The receiver should be unregistered by now, so the SDK's logout event reaches no one and
        // results stays empty.
        plugin.logout(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("receiver unregistered", Collections.emptyList(), results);
    }

    @Test
    public void roleReport_reachesTheSdk() throws Exception {
        login();
        // roleCTime is in whole seconds, so it is bracketed between the time before the call and
        // the time after it.
        long before = System.currentTimeMillis() / 1000;
        plugin.setGameRoleInfo(new RoleInfoBean("r1", "Hero", "12", "s1", "Zone 1"), true);
        SDKParams sent = sdk.getLastRoleData();
        assertEquals("r1", sent.get("roleId"));
        assertEquals("Hero", sent.get("roleName"));
        // The level arrives as a Long parsed from "12".
        assertEquals(12L, sent.get("roleLevel"));
        long roleCTime = (Long) sent.get("roleCTime");
        assertTrue(roleCTime >= before && roleCTime <= System.currentTimeMillis() / 1000);
        assertEquals("s1", sent.get("zoneId"));
        assertEquals("Zone 1", sent.get("zoneName"));
    }

    @Test
    public void roleReport_sendsEmptyFieldsAsBlank_andSkipsANonNumericLevel() throws Exception {
        login();
        // Empty strings and a null zone name are sent as "", an empty level as 0, and a report
        // with isCreate false is still sent.
        plugin.setGameRoleInfo(new RoleInfoBean("r1", "", "", "s1", null), false);
        SDKParams sent = sdk.getLastRoleData();
        assertEquals("", sent.get("roleName"));
        assertEquals(0L, sent.get("roleLevel"));
        assertEquals("", sent.get("zoneName"));
        // With a non-numeric level no report is submitted, so the SDK still holds the very same
        // params object.
        plugin.setGameRoleInfo(new RoleInfoBean("r1", "Hero", "twelve", "s1", "Zone 1"), false);
        assertSame(sent, sdk.getLastRoleData());
    }

    @Test
    public void switchAccount_tellsTheGameThenTheSdk() throws Exception {
        login();
        // The switch sid ends in 2 because the login above used sid 1; the game is told about the
        // new user before the SDK gets a success result naming the sid and account.
        sdk.setAccount("20002");
        sdk.switchAccount();
        assertEquals("switch:jy_20002", next());
        SDKParams result = sdk.getLastSwitchAccountResult();
        assertEquals(true, result.get("success"));
        assertEquals("sid_20002_2", result.get("sid"));
        assertEquals("20002", result.get("account_id"));
    }

    @Test
    public void switchAccount_refusedOrWithoutCallback_failsToTheSdk() throws Exception {
        login();
        // The guest sid is refused, so the SDK gets a failed result, the user is logged out and a
        // toast shows; the game is not told.
        sdk.setAccount("guest");
        sdk.switchAccount();
        await(() -> sdk.getLastSwitchAccountResult() != null);
        assertFailedSwitch("sid_guest_2");
        assertFalse(plugin.isLogin());
        assertEquals("切换账号失败,fail", ShadowToast.getTextOfLatestToast());

        // With no callback even a valid account fails; waiting on the sid is needed because the
        // previous failed result is still recorded.
        plugin.setStateChangeCallback(null);
        sdk.setAccount("20002");
        sdk.switchAccount();
        await(() -> "sid_20002_3".equals(sdk.getLastSwitchAccountResult().get("sid")));
        assertFailedSwitch("sid_20002_3");
        assertEquals("游戏未设置切换账号监听，请检查", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A failed switch carries success false, the refused sid and an empty account_id, and the game
     * must have received no event.
     */
    private void assertFailedSwitch(String sid) {
        SDKParams result = sdk.getLastSwitchAccountResult();
        assertEquals(false, result.get("success"));
        assertEquals(sid, result.get("sid"));
        assertEquals("", result.get("account_id"));
        assertEquals(Collections.emptyList(), results);
    }
}
