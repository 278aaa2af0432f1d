/*
 * Checked exception that carries an IabResult; every constructor ends in the (IabResult,
 * Exception) one, which uses the result's message as the exception message and keeps the result
 * for getResult.
 */
package com.torvodor.reader.lib.iab.google;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult results) {
        this(results, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult results, Exception cause) {
        super(results.getMessage(), cause);
        mResult = results;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return mResult;
    }
}
