/* Stand-in for the channel's game SDK, which no registry serves; see UCGameSdk. */
package cn.gundam.sdk.shell.even;

/** Base of a receiver whose @Subscribe methods get the SDK's events. */
public abstract class SDKEventReceiver {
}
