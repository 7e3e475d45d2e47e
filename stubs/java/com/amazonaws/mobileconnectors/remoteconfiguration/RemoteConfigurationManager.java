// Stand-in for the remote configuration client (not served by any registry). The configuration
// service is not reached: a sync serves the default configuration, overlaid with the keys of the
// JSON file that the system property "remote.configuration.file" names, when it is set.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps an app's configuration and syncs it with the configuration service. */
public class RemoteConfigurationManager {
    public static final String CONFIGURATION_FILE_PROPERTY = "remote.configuration.file";

    public final Attributes mAttributes = new Attributes();
    public final ConfigurationDb mConfigurationDb;
    private final JSONObject mDefaultConfiguration;

    private RemoteConfigurationManager(final Context context, final String appId, final JSONObject defaultConfiguration) {
        mDefaultConfiguration = defaultConfiguration;
        mConfigurationDb = new ConfigurationDb(context.getSharedPreferences("remote_configuration", Context.MODE_PRIVATE), appId);
        if (mConfigurationDb.readConfiguration() == null) {
            mConfigurationDb.save(defaultConfiguration.toString());
        }
    }

    public static Builder forAppId(final Context context, final String appId) {
        return new Builder(context, appId);
    }

    /** Serves the configuration and answers through the callback whether it changed. */
    public void sync(final ConfigurationSyncCallback callback) {
        final String served;
        try {
            served = serve();
        } catch (IOException | JSONException exception) {
            callback.onFailure(exception);
            return;
        }
        final Configuration configuration = new Configuration(served);
        if (served.equals(mConfigurationDb.readConfiguration().getAsJsonString())) {
            callback.onConfigurationUnmodified(configuration);
        } else {
            mConfigurationDb.save(served);
            callback.onConfigurationModified(configuration);
        }
    }

    private String serve() throws IOException, JSONException {
        final JSONObject configuration = new JSONObject(mDefaultConfiguration.toString());
        final String file = System.getProperty(CONFIGURATION_FILE_PROPERTY);
        if (file != null) {
            final JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            for (Iterator<String> keys = served.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                configuration.put(key, served.get(key));
            }
        }
        return configuration.toString();
    }

    /** Creates or gets the manager of an app id. */
    public static class Builder {
        private final Context mContext;
        private final String mAppId;
        private JSONObject mDefaultConfiguration = new JSONObject();

        Builder(final Context context, final String appId) {
            mContext = context;
            mAppId = appId;
        }

        public Builder withDefaultConfiguration(final JSONObject defaultConfiguration) {
            mDefaultConfiguration = defaultConfiguration;
            return this;
        }

        public RemoteConfigurationManager createOrGet() {
            return new RemoteConfigurationManager(mContext, mAppId, mDefaultConfiguration);
        }
    }

    /** Device attributes sent with a sync. */
    public static class Attributes {
        private final Map<String, Object> mAttributes = new HashMap<>();

        public void addAttribute(final String name, final Object value) {
            mAttributes.put(name, value);
        }
    }

    /** The last configuration that a sync served, kept in the app's preferences. */
    public static class ConfigurationDb {
        private final SharedPreferences mPreferences;
        private final String mAppId;

        ConfigurationDb(final SharedPreferences preferences, final String appId) {
            mPreferences = preferences;
            mAppId = appId;
        }

        public Configuration readConfiguration() {
            final String json = mPreferences.getString(mAppId, null);
            return json == null ? null : new Configuration(json);
        }

        void save(final String json) {
            mPreferences.edit().putString(mAppId, json).commit();
        }
    }
}
