package com.brivivia.supersdk.common.bean;

/**
 * One payment as the game's server prepared it: serverPayData is its JSON.
 */
public class PayInfoBean {
    private final String serverPayData;

    public PayInfoBean(String serverPayData) {
        this.serverPayData = serverPayData;
    }

    public String getServerPayData() {
        return serverPayData;
    }
}
