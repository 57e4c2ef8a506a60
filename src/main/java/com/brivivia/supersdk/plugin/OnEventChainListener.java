/*
 * A success flag plus a description: JiuYouSDKPlugin uses it to resume login after init.
 */
package com.brivivia.supersdk.plugin;

public interface OnEventChainListener {
    void onExecute(boolean success, String desc);
}
