/* Stand-in for the channel's game SDK, which no registry serves; see UCGameSdk. */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
    public AliNotInitException() {
        super("sdk is not initialised");
    }
}
