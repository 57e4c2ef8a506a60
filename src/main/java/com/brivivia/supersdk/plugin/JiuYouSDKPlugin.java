/*
 * Connects the game to the UCGameSdk channel SDK through the AbsSdkPlugin contract. The game id is
 * read from the plugin params when the application is created, and eventReceiver is registered in
 * onCreate. The SDK is initialized on the first login request, and the pending login continues
 * once an init event arrives. SDK events drive login, logout, pay and exit: a received sid is
 * verified on a worker thread, which then sets the current user and notifies the game. The fields
 * mJYInitStatus, mOnLoginEventChainListener, mIsReceiveJYOrderCallback and mCacheAccountId are
 * shared between the event handlers, the UI thread and the verification threads.
 */
package com.brivivia.supersdk.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.brivivia.supersdk.common.bean.PayInfoBean;
import com.brivivia.supersdk.common.bean.RoleInfoBean;
import com.brivivia.supersdk.common.bean.UserInfo;
import com.brivivia.supersdk.connection.AbsSdkPlugin;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class JiuYouSDKPlugin extends AbsSdkPlugin {

    /**
     * Holds the "gameid" value from the SDK params JSON, which is passed to ParamInfo at init. It
     * stays 0 when the params are empty or unparseable, when the key is missing or non-numeric, or
     * when this is not the main process.
     */
    private int mGameId;

    /**
     * Holds one of the JYInitStatus values. initChannelSDK moves it from UN_INIT or INIT_FAIL to
     * INIT_ING; the init events, or an init exception, then move it to INIT_SUCCESS or INIT_FAIL.
     */
    private int mJYInitStatus = JYInitStatus.UN_INIT;

    /**
     * The listener from the latest initChannelSDK call; both init event handlers fire it. It is
     * never cleared, and each login call replaces it.
     */
    private OnEventChainListener mOnLoginEventChainListener;

    /**
     * Reset to false at the start of each pay() call and set to true by the order-created handler.
     * The pay-UI-closed handler reads it to choose between success and failure.
     */
    private boolean mIsReceiveJYOrderCallback;

    /**
     * The "uid" parsed from the verification response's channel JSON. An SDK-side account switch
     * clears it, and it is sent as account_id after a successful switch.
     */
    private String mCacheAccountId;

    /**
     * Registered in onCreate and unregistered in the exit handler; the SDK dispatches events to
     * the private methods below by their Subscribe numbers.
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {

        @Subscribe(event = 1)
        private void onInitSucc() {
            debug("九游SDK初始化成功");
            // The status is set before the pending login chain resumes; that chain then calls
            // UCGameSdk login.
            mJYInitStatus = JYInitStatus.INIT_SUCCESS;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功");
            }
        }

        @Subscribe(event = 2)
        private void onInitFailed(String desc) {
            debug("九游SDK初始化失败->" + desc);
            // With INIT_FAIL stored, the next login call runs initSdk again rather than waiting.
            mJYInitStatus = JYInitStatus.INIT_FAIL;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败->desc:" + desc);
            }
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            debug("九游SDK登录成功,sid:" + sid);
            // tokenCheck starts its own thread, so this handler returns before verification
            // finishes.
            tokenCheck(sid);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            debug("九游SDK登录失败,desc:" + desc);
            notifyLoginFailed("登录失败." + desc);
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            debug("九游SDK退出账号成功");
            // The state callback is optional, hence the null check; it is called on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getStateChangeCallback() != null) {
                        getStateChangeCallback().onLogout();
                    }
                }
            });
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            debug("九游SDK退出账号失败");
            showMsg("退出账号失败");
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            debug("九游SDK SDK退出");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The receiver is unregistered before the activities finish and the process is
                    // killed, so no further events reach this plugin during shutdown.
                    if (eventReceiver != null) {
                        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
                    }
                    finishAllActivitys();
                    killProcess();
                }
            });
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
            debug("九游SDK 放弃退出，继续游戏");
        }

        /**
         * 支付九游下单成功回调
         */
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            if (orderInfo != null) {
                // The four fragments are only joined for the log, e.g.
                // 'orderId':'A1''orderAmount':'6.00'… with no separators.
                String orderId = String.format("'orderId':'%s'", orderInfo.getOrderId());
                String orderAmount = String.format("'orderAmount':'%s'", orderInfo.getOrderAmount());
                String payWay = String.format("'payWay':'%s'", orderInfo.getPayWay());
                String payWayName = String.format("'payWayName':'%s'", orderInfo.getPayWayName());
                debug("九游SDK支付回调->success->callback orderInfo->" + orderId + orderAmount + payWay + payWayName);
            } else {
                debug("九游SDK支付回调->success->callback orderInfo is null");
            }
            // The flag is set even when orderInfo is null, so a null order still counts as created
            // for the later close event.
            mIsReceiveJYOrderCallback = true;
        }

        /**
         * 支付界面关闭回调
         */
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            if (orderInfo != null) {
                String orderId = String.format("'orderId':'%s'", orderInfo.getOrderId());
                String orderAmount = String.format("'orderAmount':'%s'", orderInfo.getOrderAmount());
                String payWay = String.format("'payWay':'%s'", orderInfo.getPayWay());
                String payWayName = String.format("'payWayName':'%s'", orderInfo.getPayWayName());
                debug("九游SDK\u2f40付界\u2faf关闭->callback orderInfo->" + orderId + orderAmount + payWay + payWayName);
            } else {
                debug("九游SDK\u2f40付界\u2faf关闭->callback orderInfo is null");
            }
            // If the pay UI closes without an order created since the last pay(), the game is told
            // the payment failed.
            if (mIsReceiveJYOrderCallback) {
                debug("同时收到九游下单成功回调和\u2f40付界\u2faf关闭回调");
                // Success is decided only by the order-created flag; nothing else from orderInfo
                // is checked.
                notifyPaySuccess();
            } else {
                notifyPayFailed("支付取消");
            }
        }

        // SDK侧发起的账号切换
        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String sid) {
            debug("九游SDK->SDK侧发起的账号切换请求->sid:" + sid);
            // This runs on the UI thread because it reads the state callback and may call showMsg.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isLogin()) {
                        // The current user and cached account are cleared before the new sid is
                        // verified. If verification fails, no user is left logged in and no stale
                        // account id can be reported.
                        setCurrentUser(null);
                    }
                    mCacheAccountId = null;
                    if (getStateChangeCallback() != null) {
                        debug("游戏设置了切换账号监听，开始token验证");
                        tokenCheckAfterSwitch(sid);
                    } else {
                        debug("游戏未设置切换账号监听");
                        // 游戏没有设置切换账号监听，这里需要通知sdk切换账号结果
                        showMsg("游戏未设置切换账号监听，请检查");
                        // The SDK still receives a result here; a null accountId becomes "" in
                        // notifyAccountSwitchResult.
                        notifyAccountSwitchResult(false, sid, null);
                    }
                }
            });
        }
    };

    public JiuYouSDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
        // The params are parsed only in the main process; in other processes mGameId keeps its
        // default of 0.
        if (MainProcessUtil.isMainProcess(application)) {
            String sdkParams = getSDKParams();
            if (!TextUtils.isEmpty(sdkParams)) {
                try {
                    JSONObject jsonParams = new JSONObject(sdkParams);
                    // optInt returns 0 when "gameid" is absent or not a number.
                    mGameId = jsonParams.optInt("gameid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
        // Init and login events reach eventReceiver only after this registration. Because login
        // starts initSdk, registration has to come first.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
    }

    @Override
    public void setGameRoleInfo(RoleInfoBean gameRole, boolean isCreate) {
        // The base class stores the role first; every call then reports the role to the SDK, and
        // isCreate only goes to super.
        super.setGameRoleInfo(gameRole, isCreate);
        debug("角色创建");
        submitRoleInfo(getCurrentActivity(), gameRole);
    }

    @Override
    public void login(final Activity activity) {
        debug("login");
        // If init already succeeded, the listener runs at once on this thread. Otherwise it runs
        // later from an init event, or at once from the init exception path.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean success, String desc) {
                if (success) {
                    try {
                        // The outcome arrives through the login events. A synchronous exception
                        // here becomes a login failure immediately.
                        UCGameSdk.defaultSdk().login(activity, null);
                    } catch (AliLackActivityException | AliNotInitException e) {
                        e.printStackTrace();
                        debug("九游SDK登录异常->" + e.getMessage());
                        notifyLoginFailed("[渠道]登录失败->" + e.getMessage());
                    }
                } else {
                    notifyLoginFailed(desc);
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity) {
        debug("logout");
        try {
            // The outcome arrives through the logout events; a synchronous exception is only
            // logged and shown as a message.
            UCGameSdk.defaultSdk().logout(activity, null);
        } catch (AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
            debug("九游SDK退出账号异常." + e.getMessage());
            showMsg("退出账号失败." + e.getMessage());
        }
    }

    @Override
    public void pay(final Activity activity, PayInfoBean payInfo) {
        debug("pay");
        // The flag is reset before validation, so an order event from an earlier pay cannot make
        // this one look successful.
        mIsReceiveJYOrderCallback = false;
        String serverPayData = payInfo.getServerPayData();
        // An empty serverPayData fails at once, without opening the pay UI.
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(serverPayData);
            SDKParams sdkParams = new SDKParams();
            // optString returns "" for missing keys, so an absent field is sent as empty rather
            // than failing here. The signType is fixed to "MD5" while the sign itself comes from
            // the server data.
            sdkParams.put("callbackInfo", jsonObject.optString("callbackInfo"));
            sdkParams.put("amount", jsonObject.optString("amount"));
            sdkParams.put("notifyUrl", jsonObject.optString("notifyUrl"));
            sdkParams.put("cpOrderId", jsonObject.optString("cpOrderId"));
            sdkParams.put("accountId", jsonObject.optString("accountId"));
            sdkParams.put("signType", "MD5");
            sdkParams.put("sign", jsonObject.optString("sign"));
            debug("九游SDK支付参数->sdkParams->" + sdkParams.toString());
            UCGameSdk.defaultSdk().pay(activity, sdkParams);
        } catch (JSONException | AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
            debug("九游SDK支付异常." + e.getMessage());
            // If the exception has no message, the text is just "支付失败.".
            notifyPayFailed(TextUtils.isEmpty(e.getMessage()) ? "支付失败." : ("支付失败." + e.getMessage()));
        }
    }

    @Override
    public void exit(final Activity activity, RoleInfoBean roleInfoBean) {
        debug("退出");
        try {
            // On the exit event the handler unregisters the receiver, finishes the activities and
            // kills the process; cancelling only logs.
            UCGameSdk.defaultSdk().exit(activity, null);
        } catch (AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
            debug("九游SDK退出账号异常." + e.getMessage());
            showMsg("退出账号失败." + e.getMessage());
        }
    }

    /**
     * 执行token验证
     */
    private void tokenCheck(final String sid) {
        // Verification runs on a new thread, so the SDK event handler is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Hashtable<String, Object> otherParamters = new Hashtable<String, Object>();
                    otherParamters.put("sid", sid);
                    // The sid is passed both as the token argument and under "sid" in the extra
                    // params.
                    AbsSdkPlugin.TokenVerifyResponse response = tokenVerify(AbsSdkPlugin.getCurrentActivity(), sid, otherParamters);

                    if (response != null) {
                        if (response.isSuccess()) {
                            try {
                                // If this parse fails, only the cached account id is skipped; the
                                // login still succeeds below.
                                String accountId = new JSONObject(response.uSdkChannelJson).optString("uid");
                                mCacheAccountId = accountId;
                                AbsSdkPlugin.debug("get accountId->" + accountId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AbsSdkPlugin.debug("get accountId catch->" + e.getMessage());
                            }
                            UserInfo userInfo = createUsdkUserInfo(response);
                            // The user is stored before the game is notified, so isLogin() already
                            // holds when the success callback runs.
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);
                        } else {
                            notifyLoginFailed(response.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }

    /**
     * 执行切换账号之后的token验证
     */
    private void tokenCheckAfterSwitch(final String sid) {
        // This mirrors tokenCheck, but the result goes to the game through onSwitchAccount and to
        // the SDK through switchAccountCallback, both from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> otherParamters = new Hashtable<String, Object>();
                    otherParamters.put("sid", sid);
                    final AbsSdkPlugin.TokenVerifyResponse response = tokenVerify(AbsSdkPlugin.getCurrentActivity(), sid, otherParamters);

                    if (response != null) {
                        if (response.isSuccess()) {
                            try {
                                String accountId = new JSONObject(response.uSdkChannelJson).optString("uid");
                                // mCacheAccountId was set to null before this thread started. If
                                // the parse fails, it stays null and account_id is sent as "".
                                mCacheAccountId = accountId;
                                AbsSdkPlugin.debug("get accountId->" + accountId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AbsSdkPlugin.debug("get accountId catch->" + e.getMessage());
                            }
                            final UserInfo userInfo = createUsdkUserInfo(response);
                            setCurrentUser(userInfo);
                            debug("切换账号token验证成功->userId:" + userInfo.getUserId());

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 通知游戏客户端切换账号
                                    debug("通知cp触发游戏内切换账号");
                                    // The game is told about the new user before the SDK receives
                                    // the success result.
                                    getStateChangeCallback().onSwitchAccount(userInfo.getUserId(), userInfo.getToken());
                                    notifyAccountSwitchResult(true, sid, mCacheAccountId);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    debug("切换账号token验证失败->response.isSuccess is false->" + response.getRespMsg());
                                    showMsg("切换账号失败,fail");
                                    //通知sdk切换失败
                                    notifyAccountSwitchResult(false, sid, null);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                debug("切换账号token验证失败->response is null");
                                showMsg("切换账号失败,response is null");
                                //通知sdk切换失败
                                notifyAccountSwitchResult(false, sid, null);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Each failure branch, including this catch, reports false to the SDK, so the
                    // switch request always gets an answer.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = e.getMessage();
                            debug("切换账号token验证失败->catch->" + msg);
                            showMsg("切换账号失败，msg=" + msg);
                            //通知sdk帐号切换失败
                            notifyAccountSwitchResult(false, sid, null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 通知SDK切换帐号结果
     *
     * @param isSuccess true 切换成功
     *                  false 切换失败
     */
    private void notifyAccountSwitchResult(boolean isSuccess, String sid, String accountId) {
        debug("notifyAccountSwitchResult->success:" + isSuccess + ",sid:" + sid + ",accountId:" + accountId);
        try {
            SDKParams sdkParams = new SDKParams();
            sdkParams.put("success", isSuccess);
            sdkParams.put("sid", sid);
            // A null accountId becomes "", so the key is always present. Exceptions are logged
            // only, and no retry is made.
            sdkParams.put("account_id", accountId != null ? accountId : "");
            UCGameSdk.defaultSdk().switchAccountCallback(getCurrentActivity(), sdkParams);
        } catch (AliNotInitException e) {
            debug("notifyAccountSwitchResult->catch->" + e.getMessage());
        } catch (AliLackActivityException e) {
            debug("notifyAccountSwitchResult->catch->" + e.getMessage());
        }
    }

    /**
     * 实时上报角色信息
     */
    private void submitRoleInfo(Activity activity, RoleInfoBean roleInfo) {
        SDKParams sdkParams = new SDKParams();
        try {
            // Empty fields go out as "". The level is parsed as a long: "12" gives 12L and ""
            // gives 0L, while a non-numeric value such as "Lv12" throws and skips the whole
            // submit.
            sdkParams.put("roleId", TextUtils.isEmpty(roleInfo.getRoleId()) ? "" : roleInfo.getRoleId());
            sdkParams.put("roleName", TextUtils.isEmpty(roleInfo.getRoleName()) ? "" : roleInfo.getRoleName());
            sdkParams.put("roleLevel", TextUtils.isEmpty(roleInfo.getRoleLevel()) ? 0L : Long.parseLong(roleInfo.getRoleLevel()));
            // This is the time of the report in seconds since the epoch.
            sdkParams.put("roleCTime", System.currentTimeMillis() / 1000);
            sdkParams.put("zoneId", TextUtils.isEmpty(roleInfo.getServerId()) ? "" : roleInfo.getServerId());
            sdkParams.put("zoneName", TextUtils.isEmpty(roleInfo.getServerName()) ? "" : roleInfo.getServerName());
            UCGameSdk.defaultSdk().submitRoleData(activity, sdkParams);
        } catch (NumberFormatException | AliLackActivityException | AliNotInitException e) {
            e.printStackTrace();
            debug("九游SDK提交角色信息异常->" + e.getMessage());
        }
    }

    /**
     * 初始化渠道SDK
     *
     * @param activity            Activity
     * @param onEventChainListener 初始化成功之后的Callback
     */
    private void initChannelSDK(Activity activity, OnEventChainListener onEventChainListener) {
        // The listener is stored before branching, so an init already in flight reports to this
        // newest caller rather than an earlier one.
        mOnLoginEventChainListener = onEventChainListener;
        // When init has already succeeded, the listener runs synchronously and initSdk is not
        // called again.
        if (mJYInitStatus == JYInitStatus.INIT_SUCCESS) {
            if (onEventChainListener != null) {
                onEventChainListener.onExecute(true, "渠道SDK已初始化成功。");
            }
        } else if (mJYInitStatus == JYInitStatus.INIT_ING) {
            // 正在初始化，等待初始化结果回调
            debug("渠道SDK正在初始化，请稍候");
        } else {
            // 初始化渠道SDK
            initChannelSDK(activity);
        }
    }

    private void initChannelSDK(Activity activity) {
        //初始化SDK，并设置是否为横屏
        ParamInfo gpi = new ParamInfo();
        gpi.setGameId(mGameId);
        // An orientation of 1 selects portrait; any other value selects landscape.
        gpi.setOrientation(getOrientation() == 1 ? UCOrientation.PORTRAIT : UCOrientation.LANDSCAPE);
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gpi);
        sdkParams.put("game_had_request_permission", true);

        try {
            // INIT_ING is set before the call, so a login during init only waits. If initSdk
            // returns normally, the status stays INIT_ING until an init event arrives.
            mJYInitStatus = JYInitStatus.INIT_ING;
            UCGameSdk.defaultSdk().initSdk(activity, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            debug("九游SDK初始化异常->" + e.getMessage());
            // The exception path fails the pending login at once, and the next login retries init.
            mJYInitStatus = JYInitStatus.INIT_FAIL;
            if (mOnLoginEventChainListener != null) {
                mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化异常->" + e.getMessage());
            }
        }
    }

    /**
     * These int codes are the only values assigned to mJYInitStatus.
     */
    public interface JYInitStatus {
        /**
         * 未初始化
         */
        int UN_INIT = -1;
        /**
         * 正在初始化
         */
        int INIT_ING = 0;
        /**
         * 初始化成功
         */
        int INIT_SUCCESS = 1;
        /**
         * 初始化失败
         */
        int INIT_FAIL = 2;
    }
}
