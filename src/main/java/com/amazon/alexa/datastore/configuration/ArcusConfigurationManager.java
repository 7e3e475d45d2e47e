package com.amazon.alexa.datastore.configuration;

import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ATTRIBUTE_BUILD_TYPE;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ATTRIBUTE_DEVICE_MODEL;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ATTRIBUTE_DEVICE_NAME;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ATTRIBUTE_DEVICE_VERSION;
import static com.amazon.alexa.datastore.configuration.ArcusConfigurationConstants.ATTRIBUTE_DSN;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.amazon.alexa.datastore.client.utils.metrics.DataStoreIngress;
import com.amazon.alexa.datastore.client.utils.metrics.MetricsManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.Collections;

import org.apache.commons.lang.Validate;
import org.json.JSONException;
import org.json.JSONObject;

public class ArcusConfigurationManager {

    private static final String TAG = ArcusConfigurationManager.class.getName();
    private static final String ARCUS_APP_ID = "arn:aws:remote-config:REGION:ACCOUNT_ID:appConfig:APP_ID";
    private static final String DEFAULT_CONFIGURATION_FILE_NAME = "defaultConfig.json";
    private RemoteConfigurationManager mConfigurationManager;
    private JSONObject mDefaultConfiguration;
    private Context mContext;


    public ArcusConfigurationManager(Context context) {
        // Validation runs before the assignment, so a null context fails here instead of failing
        // later inside asset loading.
        Validate.notNull(context, "Context cannot be null");
        this.mContext = context;

        // The defaults must be loaded first because the remote manager is built with them.
        setDefaultConfiguration();
        setRemoteConfigurationManager();
    }

    public RemoteConfigurationManager getRemoteConfigurationInstance() {
        return mConfigurationManager;
    }


    public void addAttributes() {
        mConfigurationManager.mAttributes.addAttribute(ATTRIBUTE_BUILD_TYPE, Build.TYPE);
        mConfigurationManager.mAttributes.addAttribute(ATTRIBUTE_DEVICE_MODEL, Build.MODEL);
        mConfigurationManager.mAttributes.addAttribute(ATTRIBUTE_DEVICE_NAME, Build.DEVICE);
        mConfigurationManager.mAttributes.addAttribute(ATTRIBUTE_DEVICE_VERSION, Build.VERSION.INCREMENTAL);
        mConfigurationManager.mAttributes.addAttribute(ATTRIBUTE_DSN, Build.SERIAL);
    }

    private void setDefaultConfiguration() {
        final AssetManager assetManager = mContext.getApplicationContext().getAssets();
        // The asset is read through the application context, so an Activity context is not needed
        // here.
        mDefaultConfiguration = FileUtils.readJsonFile(assetManager, DEFAULT_CONFIGURATION_FILE_NAME);
    }

    private void setRemoteConfigurationManager() {
        try {
            // If creation throws, the failure is only logged and mConfigurationManager stays null.
            // Callers such as ArcusServiceWrapper.syncArcusRemoteConfig check for null.
            mConfigurationManager = RemoteConfigurationManager
                .forAppId(mContext, ARCUS_APP_ID)
                .withDefaultConfiguration(mDefaultConfiguration)
                .createOrGet();
            // Attributes are added only after createOrGet succeeds, because addAttributes
            // dereferences mConfigurationManager.
            addAttributes();
        } catch (final Exception exception) {
            Log.e(TAG, "Error while setting the Arcus configuration", exception);
        }
    }

    public String readDefaultConfig() {
        try {
            // The JSON is pretty-printed with an indent of 4. Null is returned if serialization
            // fails, and getArcusSyncInterval then falls back to its default.
            final String config = mDefaultConfiguration.toString(4);
            Log.d(TAG, String.format("Received default configuration: %s", config));
            return config;
        } catch (final JSONException exception) {
            Log.e(TAG, "Unable to read default configuration", exception);
        }
        return null;
    }

    /**
     * This constructor skips asset loading and remote setup, and takes no null check on its
     * arguments.
     */
    ArcusConfigurationManager(Context context,
                              JSONObject defaultConfiguration,
                              RemoteConfigurationManager configurationManager) {
        mContext = context;
        mDefaultConfiguration = defaultConfiguration;
        this.mConfigurationManager = configurationManager;
    }

    /**
     * Callback class which implements the ConfigurationSyncCallback interface.
     * There are four cases where this callback will be triggered
     * 1) Configuration data hasn't changed since its last read.
     * 2) Configuration passed to the app has changed
     * 3) ThrottleException is thrown because number of SyncRequest exceeded its max sync limit
     * 4) Any type of exception other than ThrottleException.
     */
    public static class SyncServiceConfigurationCallback implements ConfigurationSyncCallback {
        private static final String TAG = "ArcusConfigurationManager$SyncServiceConfigurationCallback";
        private final Context mContext;

        private MetricsManager mMetricsManager;
        private ArcusServiceWrapper mArcusServiceWrapper;

        public SyncServiceConfigurationCallback(Context context) {
            Validate.notNull(context, "Context cannot be null");
            // The application context is kept so the callback does not hold on to a short-lived
            // context.
            mContext = context.getApplicationContext();

            mMetricsManager = createMetricsManagerInstance(context);
            // The metrics manager is created through an overridable factory and initialised before
            // any callback can record to it.
            mMetricsManager.init();

            mArcusServiceWrapper = new ArcusServiceWrapper(context);
        }

        SyncServiceConfigurationCallback(final Context context,
                                         final MetricsManager metricsManager,
                                         final ArcusServiceWrapper arcusServiceWrapper) {
            mContext = context;
            mMetricsManager = metricsManager;
            mArcusServiceWrapper = arcusServiceWrapper;
        }

        /**
         * Callback received when configuration received does not get modified.
         */
        @Override
        public void onConfigurationUnmodified(Configuration configurations) {
            // Every callback path below records a metric and then runs the post-sync operations,
            // so the cache and preferences are refreshed even on failure or throttling.
            Log.i(TAG, "Arcus sync request status: Unmodified)");
            Log.d(TAG, String.format("Configuraton received: %s", configurations.getAsJsonString()));
            // Recording metrics for successful sync
            final String metricEvent = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.ArcusConfigSyncJob.name());
            getMetricsManager().recordDimensions(metricEvent,
                Collections.singletonList(new Pair<>("DS_ArcusSync_Success", true)), true);

            //Calling Arcus post operations in an Async task
            new ArcusSyncPostOperations(mArcusServiceWrapper).execute();
        }

        /**
         * CallBack method invoked when an exception occurs while attempting to get the configuration.
         * This method will be called in all failure scenarios except throttling.
         */
        @Override
        public void onFailure(Exception exception) {
            Log.e(TAG, String.format("Arcus sync request status: Failure: %s", exception.toString()));
            // Recording metrics for unsuccessful sync
            final String metricEvent = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.ArcusConfigSyncJob.name());
            getMetricsManager().recordDimensions(metricEvent,
                Collections.singletonList(new Pair<>("DS_ArcusSync_Success", false)), true);
            //Calling Arcus post operations in an Async task
            new ArcusSyncPostOperations(mArcusServiceWrapper).execute();
        }

        /**
         * Invoked when the sync request has exceeded its maximum number of requests.
         */
        @Override
        public void onThrottle(long waitPeriod) {
            // The throttle metric uses a separate dimension name with a count of 1 rather than a
            // success flag.
            Log.i(TAG, String.format("Arcus sync request status: Throttle wait period:%d msec", waitPeriod));
            // Recording metrics for Throttled sync
            final String metricEvent = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.ArcusConfigSyncJob.name());
            getMetricsManager().recordDimensions(metricEvent,
                Collections.singletonList(new Pair<>("DS_ArcusSync_Throttle", 1L)), true);
            //Calling Arcus post operations in an Async task
            new ArcusSyncPostOperations(mArcusServiceWrapper).execute();
        }

        /**
         * Callback received when configuration passed to the app has changed.
         */
        @Override
        public void onConfigurationModified(Configuration configurations) {
            Log.i(TAG, "Arcus sync request status: Modified");
            Log.d(TAG, String.format("Configuraton received: %s", configurations.getAsJsonString()));
            // Recording metrics for successful sync
            final String metricEvent = getMetricsManager().createEmptyMetricEvent(DataStoreIngress.ArcusConfigSyncJob.name());
            getMetricsManager().recordDimensions(metricEvent,
                Collections.singletonList(new Pair<>("DS_ArcusSync_Success", true)), true);

            //Calling Arcus post operations in an Async task
            new ArcusSyncPostOperations(mArcusServiceWrapper).execute();
        }

        /**
         * Get a new instance of {@link MetricsManager}.
         *
         * @param context The application context
         * @return a {@link MetricsManager}
         */
        protected MetricsManager createMetricsManagerInstance(final Context context) {
            return new MetricsManager(context);
        }

        /**
         * Get the {@link MetricsManager}.
         *
         * @return the {@link MetricsManager}
         */
        protected MetricsManager getMetricsManager() {
            return mMetricsManager;
        }
    }
}
