/* Stand-in for the channel's game SDK, which no registry serves; see UCGameSdk. */
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
    public AliLackActivityException() {
        super("activity is null");
    }
}
