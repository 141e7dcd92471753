/*
 * Checked exception raised around an API call, carrying only the failing API's class name as its
 * message.
 */
package net.ixvatro.sqmk.android.lib.api;

// API呼び出し時の例外
public class ApiException extends Exception {

    public ApiException(ApiBase iApiBase) {
        super(iApiBase.getClass().getName());
    }
}
