package com.amazon.alexa.datastore.event.client.utils;

import amazon.speech.simclient.context.ContextClient;
import amazon.speech.simclient.context.DeviceContextAddCallback;
import amazon.speech.simclient.context.DeviceContextAddResult;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.event.client.interfaces.DeviceContextCallback;

/**
 * Utility to send device context to the cloud.
 */
public class DeviceContextUtil {

    private static final String TAG = DeviceContextUtil.class.getName();

    private ContextClient mContextClient;

    /**
     * Constructs this {@link DeviceContextUtil} using specified values.
     * @param context Context
     */
    public DeviceContextUtil(Context context) {
        this(new ContextClient(context));
    }

    DeviceContextUtil(ContextClient contextClient) {
        mContextClient = contextClient;
    }

    /**
     * Sends a device context entry to the Amazon Cloud.
     * @param namespace string representation of the device context namespace
     * @param name string representation of the device context name
     * @param payload the device context payload
     * @param allowStorage flag passed on to the context client
     * @param callback the callback to notify of the update status
     * @return whether the request to add device context was received successfully
     */
    public boolean addDeviceContext(String namespace, String name, String payload, boolean allowStorage, DeviceContextCallback callback) {
        // A false return here happens without any callback call, so callers must check the return
        // value as well as waiting for the callback.
        if (mContextClient == null) {
            Log.d(TAG, "ContextClient instance is null. Can not send device context to cloud.");
            return false;
        }
        // The full payload is written to the debug log.
        Log.d(TAG, String.format("Adding device context with namespace: %s, name: %s and payload: %s", namespace, name, payload));
        DeviceContextAddCallback deviceContextAddCallback = getDeviceContextAddCallback(callback);
        try {
            return mContextClient.addDeviceContext(namespace, name, payload, allowStorage, deviceContextAddCallback);
        } catch (Exception e) {
            Log.w(TAG, "Error while sending DeviceContext metadata entry to CSM : ", e);
            // After an exception the callback gets onFailure and the method also returns false, so
            // the failure is reported both ways.
            callback.onFailure();
        }
        return false;
    }

    /**
     * Allows customizing {@link DeviceContextAddCallback} implementation for testability.
     * @param callback instance of the {@link DeviceContextCallback}
     * @return a {@link DeviceContextAddCallback} forwarding the result to the given callback
     */
    DeviceContextAddCallback getDeviceContextAddCallback(
            final DeviceContextCallback callback) {
        return new DeviceContextAddCallback() {
            @Override
            public void onFinished(DeviceContextAddResult result) {
                // Any result other than SUCCESS, including null, is treated as a failure; a null
                // result would fail on toString before onFailure runs.
                if (result == DeviceContextAddResult.SUCCESS) {
                    Log.d(TAG, "DeviceContext added successfully");
                    callback.onSuccess();
                } else {
                    Log.e(TAG, String.format("Failed adding DeviceContext, reason: %s", result.toString()));
                    callback.onFailure();
                }
            }
        };
    }
}
