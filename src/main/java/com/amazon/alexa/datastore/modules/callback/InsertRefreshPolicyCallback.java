package com.amazon.alexa.datastore.modules.callback;

/**
 * An insert reports its outcome through one of these two methods; code and message in onFailure
 * describe the failure.
 */
public interface InsertRefreshPolicyCallback {

    /**
     * This is a REST callback which will be called by Data Refresh module to notify the
     * success of the resulting insert of refresh policies.
     *
     * @param success Boolean - The result of the insert
     */
    public void onSuccess(Boolean success);

    /**
     * This is a REST callback which will be called by Data Refresh module to notify the
     * failure of the resulting insert of refresh policies.
     *
     * @param code integer - The error code which maps to the corresponding failure
     * @param message string - The error message describing the failure
     */
    public void onFailure(int code, String message);
}
