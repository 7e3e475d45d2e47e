package com.amazon.alexa.device.messages.api;

import amazon.speech.simclient.directive.Directive;

import android.content.Context;
import android.util.Log;

import com.amazon.alexa.datastore.client.utils.metrics.MetricRecorderCallback;
import com.amazon.alexa.datastore.client.utils.validation.ArgumentValidatorUtils;
import com.amazon.alexa.datastore.crypto.KeyProvider;
import com.amazon.alexa.datastore.crypto.KeyProviderUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class DirectiveHandler {
  // Use below regex to validate the namespaces for object level modifications. Please note escaping sequence for - is not required as its at the end.
  private static final Pattern NAMESPACE_PATTERN_FOR_OBJECT_MODIFICATION = Pattern.compile(String.format("(?!sqlite_)%s", "[a-zA-Z0-9:_.-]{0,511}"));
  // Use below namespace for namespace level modifications, regex below does not allow _(underscore) as the first character of the namespace. Again escaping sequence for - is not required as its at the end.
  private static final Pattern NAMESPACE_PATTERN_FOR_NAMESPACE_MODIFICATION = Pattern.compile(String.format("(?!sqlite_)[a-zA-Z0-9:.-]%s", "[a-zA-Z0-9:_.-]{0,511}"));
  private static final String TAG = DirectiveHandler.class.getName();

  DirectiveHandler() {}

  /**
   * Validates the directive payload, serializes the directive to a JSON string and passes it to
   * the native layer for handling.
   *
   * @param directive directive to handle
   * @param context Android context for identifying file location where the namespace/key;value would be stored
   * @param callback execution status is notified to caller on callback
   * @param metricRecorderCallback metric recorder callback that logs metrics received from native layer
   */
  public static void handle(
          Directive directive,
          Context context,
          CommandResultCallback callback,
          MetricRecorderCallback metricRecorderCallback) {
    Log.d(TAG, "inside handle directive. Directive payload before serializing: " + directive.mPayload);
    Gson gson = new GsonBuilder().create();
    JsonObject directiveJsonObject = new JsonObject();
    JsonObject headerJsonObject = new JsonObject();
    headerJsonObject.addProperty("name", directive.mName);
    headerJsonObject.addProperty("namespace", directive.mNamespace);
    directiveJsonObject.add("header", headerJsonObject);
    // A null, empty or malformed payload string gives no object; it is validated as an empty
    // payload.
    JsonObject directivePayload;
    try {
      directivePayload = gson.fromJson(directive.mPayload, JsonObject.class);
    } catch (JsonSyntaxException e) {
      directivePayload = null;
    }
    directiveJsonObject.add("payload", directivePayload == null ? new JsonObject() : directivePayload);
    StringBuilder faultyKey = new StringBuilder();
    // faultyKey collects the name of the first field that failed, and it is reported back in the
    // error message.
    if (!isDirectivePayloadValid(directiveJsonObject.getAsJsonObject("payload"), faultyKey)) {
      String errMsg = String.format("Invalid %s in the directive payload", faultyKey);
      JsonObject errorPayload = new JsonObject();
      // construct response payload
      JsonObject payload = directiveJsonObject.getAsJsonObject("payload");
      if (payload.get("region") instanceof JsonPrimitive
              && payload.get("clientId") instanceof JsonPrimitive) {
        errorPayload.addProperty(
                "region", payload.get("region").getAsString());
        errorPayload.addProperty(
                "clientId",
                payload.get("clientId").getAsString());
        errorPayload.addProperty(
                "type", "VALIDATION_ERROR");
        errorPayload.addProperty("message", errMsg);
      } else {
        // Empty strings are sent so the failure callback always gets a payload with the same four
        // fields.
        errorPayload.addProperty("region", "");
        errorPayload.addProperty("clientId", "");
        errorPayload.addProperty(
                "type", "VALIDATION_ERROR");
        errorPayload.addProperty("message", errMsg);
        Log.e(TAG, "Invalid directive, does not contain required fields.");
      }
      callback.onFailure(errorPayload.toString());
      Log.e(TAG, errMsg);
      // Invalid directives are reported through the callback and never reach the native layer.
      return;
    }
    String directiveString;

    StringWriter stringWriter = new StringWriter();
    try {
      JsonWriter jsonWriter = gson.newJsonWriter(stringWriter);
      // Writer settings are saved and restored in finally so a failed write leaves the writer as
      // it was found.
      boolean originalLenient = jsonWriter.isLenient();
      // Lenient mode lets the writer emit values that strict JSON forbids, such as NaN numbers
      // inside the payload.
      jsonWriter.setLenient(true);
      boolean originalHtmlSafe = jsonWriter.isHtmlSafe();
      jsonWriter.setHtmlSafe(gson.htmlSafe());
      boolean originalSerializeNulls = jsonWriter.getSerializeNulls();
      jsonWriter.setSerializeNulls(gson.serializeNulls());
      try {
        Streams.write(directiveJsonObject, jsonWriter);
      } catch (IOException e) {
        throw new JsonIOException(e);
      } catch (AssertionError e) {
        // The assertion is rewrapped with a labelled message but keeps the original error as its
        // cause.
        AssertionError error = new AssertionError("AssertionError (GSON 2.8.5): " + e.getMessage());
        error.initCause(e);
        throw error;
      } finally {
        jsonWriter.setLenient(originalLenient);
        jsonWriter.setHtmlSafe(originalHtmlSafe);
        jsonWriter.setSerializeNulls(originalSerializeNulls);
      }
      directiveString = stringWriter.toString();
    } catch (IOException e) {
      throw new JsonIOException(e);
    }
    Log.d(TAG, "calling native handle with directive JSON string: " + directiveString);
    // The app's private data directory is where the native layer places the store.
    String storeDirectory = context.getApplicationInfo().dataDir;
    Log.d(TAG, "Using store directory: " + storeDirectory);

    // JNI call is made to handle the directive payload.
    handle(
            directiveString,
            storeDirectory,
            KeyProviderUtils.getKeyProviderCallback(context),
            callback,
            metricRecorderCallback);
  }

  static native void handle(
          final String directive,
          final String storagePath,
          final KeyProvider keyProvider,
          final CommandResultCallback callback,
          final MetricRecorderCallback metricRecorderCallback);

  /**
   * Returns on the first invalid field, appending exactly one field name to faultyKey.
   */
  private static boolean isDirectivePayloadValid(JsonObject payload, StringBuilder faultyKey) {
    boolean result = true;
    if (!payload.has("region")) {
      faultyKey.append("region");
      result = false;
    } else if (!payload.has("commands")) {
      faultyKey.append("commands");
      result = false;
    }
    if (!result) {
      return false;
    }
    // A region that is a JSON object, array or null is read as null, which is invalid.
    String region = getAsStringOrNull(payload.get("region"));
    JsonElement commandsJsonElement = payload.get("commands");
    if (!ArgumentValidatorUtils.validateRegion(region)) {
      faultyKey.append("region");
      result = false;
    } else if (!(commandsJsonElement instanceof JsonArray)) {
      faultyKey.append("commands");
      result = false;
    } else {
      JsonArray commandsJsonArray = commandsJsonElement.getAsJsonArray();
      Iterator<JsonElement> commands = commandsJsonArray.iterator();

      while (true) {
        JsonElement commandJsonElement;
        // An exhausted iterator is treated as a null element and ends the loop as valid; an empty
        // commands array therefore passes.
        commandJsonElement = commands.hasNext() ? commands.next() : null;

        if (commandJsonElement == null) {
          result = true;
          break;
        }
        if (!(commandJsonElement instanceof JsonObject) || !commandJsonElement.getAsJsonObject().has("type")) {
          faultyKey.append("commands");
          result = false;
          break;
        }
        JsonObject command = commandJsonElement.getAsJsonObject();
        JsonElement commandTypeElement = command.get("type");
        // An explicit JSON null for type would otherwise make getAsString throw.
        if (commandTypeElement instanceof JsonNull) {
          faultyKey.append("type");
          result = false;
          break;
        }
        String commandType = commandTypeElement.getAsString();
        switch (commandType) {
          case "PutNamespace":
          case "RemoveNamespace":
            if (!command.has("namespace")) {
              faultyKey.append("commands");
              result = false;
            } else {
              String ns = getAsStringOrNull(command.get("namespace"));
              // Namespace-level commands use the stricter pattern that forbids a leading
              // underscore.
              if (!ArgumentValidatorUtils.validateNamespace(ns, NAMESPACE_PATTERN_FOR_NAMESPACE_MODIFICATION)) {
                faultyKey.append("namespace");
                result = false;
              }
            }
            break;
          case "PutObject":
          case "RemoveObject":
            if (!command.has("namespace") || !command.has("key")) {
              faultyKey.append("commands");
              result = false;
            } else {
              String ns = getAsStringOrNull(command.get("namespace"));
              String key = getAsStringOrNull(command.get("key"));
              if (!ArgumentValidatorUtils.validateNamespace(ns, NAMESPACE_PATTERN_FOR_OBJECT_MODIFICATION)) {
                faultyKey.append("namespace");
                result = false;
              } else if (!ArgumentValidatorUtils.validateKey(key)) {
                faultyKey.append("key");
                result = false;
              }
            }
            break;
          // Unknown command types are accepted here and left to the native layer.
          default:
            result = true;
        }
        // Validation stops at the first bad command, so later commands are never checked.
        if (!result) {
          break;
        }
      }
    }

    return result;
  }

  /** The text of a JSON string, number or boolean; null for a JSON object, array or null. */
  private static String getAsStringOrNull(JsonElement element) {
    return element instanceof JsonPrimitive ? element.getAsString() : null;
  }
}
