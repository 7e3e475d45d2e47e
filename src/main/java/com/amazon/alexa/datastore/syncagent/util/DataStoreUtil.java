package com.amazon.alexa.datastore.syncagent.util;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * Utility class to have util function related to json schema / validation / json string manipulation etc.
 *
 */
public class DataStoreUtil {

  private static final String TAG = DataStoreUtil.class.getName();

  /**
   * Function to prepare json from string. Please note this function is not strict, it can parse
   * json string with lenient syntax, do not use this if you need to strictly parse the json string
   * only.
   *
   * @param jsonString string to be parsed to json
   * @return jsonObject parsed from string, null in case of parsing failure.
   */
  public JsonObject getValidJson(final String jsonString) {
    JsonObject jsonObject = null;
    // Null and empty input skip parsing entirely and return null, matching the parse-failure
    // result.
    if (jsonString != null && !jsonString.isEmpty()) {
      try {
        // Gson rejects JSON that is not an object here with JsonSyntaxException, so a top-level
        // array or number also yields null rather than throwing.
        jsonObject = new GsonBuilder().create().fromJson(jsonString, JsonObject.class);
      } catch (JsonSyntaxException je) {
        // not valid JSON, null is returned
      }
    }
    return jsonObject;
  }

  /**
   * Helper function to prepare error payload using directive json. Please note this is a helper
   * function to extract values from incoming directive. Please validate the directive before you
   * pass it to this function.
   *
   * @param payload directive json to take region and clientId from
   * @return payload json contains region, clientId and fixed error message, null if the directive
   *     lacks region or clientId.
   */
  public JsonObject prepareErrorPayloadInJson(final JsonObject payload) {

    JsonObject errorPayload = new JsonObject();
    // construct response payload
    if (payload.has("region")
            && payload.has("clientId")) {
      // getAsString throws if region is a JSON object or array; the caller is expected to have
      // validated the directive first.
      errorPayload.addProperty(
              "region", payload.get("region").getAsString());
      errorPayload.addProperty(
              "clientId",
              payload.get("clientId").getAsString());
      // This helper uses the key "error_type", while DirectiveHandler writes "type" for the same
      // error.
      errorPayload.addProperty(
              "error_type", "VALIDATION_ERROR");
      errorPayload.addProperty(
              "message", "Invalid directive, it does not have required data");
    } else {
      Log.e(TAG, "Invalid directive, does not contain required fields.");
      // Missing region or clientId makes the whole payload null, so callers must null-check before
      // sending it.
      errorPayload = null;
    }

    return errorPayload;
  }
}
