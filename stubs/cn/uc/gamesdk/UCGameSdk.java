/*
 * Stand-in for the channel's game SDK, a sign-in and billing service that no registry serves. It
 * keeps only the members that the plug-in calls, plus the calls a test or the example makes to act
 * as the player. Events reach each registered receiver's @Subscribe method on the main looper.
 * Billing answers unpaid: the pay screen closes with no order unless a test's own call says so.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UCGameSdk {
    private static UCGameSdk sDefault;

    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean initialised;
    private int initCount;
    private boolean createOrderOnPay;
    private String account = "10001";
    private int sidSequence;
    private SDKParams lastRoleData;
    private SDKParams lastSwitchAccountResult;

    public static synchronized UCGameSdk defaultSdk() {
        if (sDefault == null) {
            sDefault = new UCGameSdk();
        }
        return sDefault;
    }

    /** Forgets everything, as a fresh install would: for tests. */
    public static synchronized void reset() {
        sDefault = null;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        requireActivity(activity);
        initCount++;
        ParamInfo gameParams = (ParamInfo) params.get("gameParams");
        if (gameParams == null || gameParams.getGameId() <= 0) {
            post(2, "game id is not valid: " + (gameParams == null ? null : gameParams.getGameId()));
            return;
        }
        initialised = true;
        post(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit(activity);
        post(4, newSid());
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit(activity);
        post(13, null);
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit(activity);
        OrderInfo order = null;
        if (createOrderOnPay) {
            order = new OrderInfo("UC" + params.get("cpOrderId"), String.valueOf(params.get("amount")));
            post(7, order);
        }
        post(8, order);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit(activity);
        post(15, null);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit(activity);
        lastRoleData = params;
    }

    public void switchAccountCallback(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireInit(activity);
        lastSwitchAccountResult = params;
    }

    /** The player's account for the next login or switch: a numeric id, as the channel gives. */
    public void setAccount(String account) {
        this.account = account;
    }

    /** The player switches to the current account inside the SDK's own screens. */
    public void switchAccount() {
        post(23, newSid());
    }

    /** Whether the player completes the payment on the pay screen: for tests. */
    public void setCreateOrderOnPay(boolean createOrderOnPay) {
        this.createOrderOnPay = createOrderOnPay;
    }

    public int getInitCount() {
        return initCount;
    }

    public SDKParams getLastRoleData() {
        return lastRoleData;
    }

    public SDKParams getLastSwitchAccountResult() {
        return lastSwitchAccountResult;
    }

    private String newSid() {
        return "sid_" + account + "_" + (++sidSequence);
    }

    private void requireActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
    }

    private void requireInit(Activity activity) throws AliLackActivityException, AliNotInitException {
        requireActivity(activity);
        if (!initialised) {
            throw new AliNotInitException();
        }
    }

    private void post(final int event, final Object arg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != event) {
                        continue;
                    }
                    method.setAccessible(true);
                    try {
                        if (method.getParameterCount() == 0) {
                            method.invoke(receiver);
                        } else {
                            method.invoke(receiver, arg);
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }
}
