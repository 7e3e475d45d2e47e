/*
 * Exercises PackageManagerService through the IPackageManager binder that another app would get:
 * connecting, subscribing to state changes, reading package state and resources, and
 * unsubscribing. Each test builds a fresh PackageManagerRun and installs or removes packages by
 * sending it directives. Every callback is wrapped with acrossProcesses, so the service calls it
 * through its binder interface. Callbacks complete futures or append to a synchronized list, and
 * the test waits on these because answers may arrive later. The state and resource helpers turn
 * each answer into one string, either the result or the error code and message, so the assertions
 * compare plain text.
 */
package com.amazon.alexa.datastore.packagemanager.service;

import static com.amazon.alexa.datastore.AsAndroid.acrossProcesses;
import static com.amazon.alexa.datastore.AsAndroid.provide;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.APL;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.APL_URI;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.WIDGET;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.WIDGET_URI;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.json;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.onWorker;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.amazon.alexa.datastore.packagemanager.PackageManagerRun;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.model.java.IConnectionCallback;
import com.amazon.alexa.datastore.packagemanager.model.java.IGetResourceCallback;
import com.amazon.alexa.datastore.packagemanager.model.java.IGetStateCallback;
import com.amazon.alexa.datastore.packagemanager.model.java.IPackageManager;
import com.amazon.alexa.datastore.packagemanager.model.java.IParcelableObject;
import com.amazon.alexa.datastore.packagemanager.model.java.IParcelableResource;
import com.amazon.alexa.datastore.packagemanager.model.java.IStateListener;
import com.amazon.alexa.datastore.packagemanager.model.java.IUnsubscribeResultCallback;
import com.amazon.alexa.datastore.packagemanager.utils.synchronisation.PMSyncManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerServiceTest {
    /**
     * The package name given to the service as the caller; the same value connects, subscribes,
     * reads and unsubscribes.
     */
    private static final String CLIENT = "com.other.app";

    private PackageManagerRun run;
    private IPackageManager packageManager;

    /** Another app binds the service; Android hands it the binder that onBind returned. */
    @Before
    public void bind() throws Exception {
        run = new PackageManagerRun();
        // provide returns the binder that the service's onBind gives for this explicit intent, and
        // asInterface wraps it as the client-side API.
        packageManager = IPackageManager.Stub.asInterface(provide(
                new Intent().setComponent(new ComponentName(run.app, PackageManagerService.class)),
                PackageManagerService.class));
    }

    @Test
    public void boundClientGetsResourcesAndStateAndHearsInstallAndRemoval() throws Exception {
        // Synchronized because callbacks may add to it from the service's threads while the test
        // reads it.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        packageManager.connect(CLIENT, IConnectionCallback.Stub.asInterface(acrossProcesses(new IConnectionCallback.Stub() {
            @Override public void onConnect() { heard.add("connected"); }
        })));
        IStateListener listener = IStateListener.Stub.asInterface(acrossProcesses(new IStateListener.Stub() {
            @Override public void onInstallStart(String uri, int id) { heard.add("start " + uri); }
            @Override public void onInstallSuccess(String uri, int id) { heard.add("success " + uri); }
            @Override public void onInstallFailure(String uri, int id) { heard.add("failure " + uri); }
            @Override public void onRemoved(String uri, int id) { heard.add("removed " + uri); }
            @Override public void onFailure(int code, String message) { heard.add(code + " " + message); }
        }));
        // The subscription id must be non-negative; it is kept for the unsubscribe call later.
        final int subscription = onWorker(() -> packageManager.subscribe(CLIENT, APL_URI, listener));
        assertTrue(subscription >= 0);

        // Because the install comes after the subscribe, the listener hears both its start and its
        // success.
        run.directive("InstallPackage", APL);
        assertEquals("INSTALLED", state(APL_URI));
        // A URI with no package id is answered with code 7 and the parse error instead of a state.
        assertEquals("7 Error while parsing package URI: package://todolist", state("package://todolist"));
        // An empty path gives the package's default document, here presentations/main.json, whose
        // datasource title is then read as JSON.
        String main = resource("");
        assertTrue(main.startsWith(APL_URI + "/presentations/main.json {"));
        assertEquals("Buy milk", new ObjectMapper().readTree(main.substring(main.indexOf('{')))
                .at("/datasource/title").asText());
        assertEquals(APL_URI + "/documents/main.json {\"type\":\"APL\"}", resource("documents/main.json"));
        // A path that climbs out of the package with .. is refused with 102.
        assertEquals("102 Resource path is outside of the package directory", resource("../todolist-package2/x.json"));
        // A missing file is reported with 103 and the full URI that was requested.
        assertEquals("103 Resource not found: " + APL_URI + "/missing.json", resource("missing.json"));
        // A missing resource makes the app report its packages again.
        assertEquals(Collections.singletonList("StateReport"), run.eventNames());

        // Removing the package makes the listener hear one removal before the unsubscribe.
        run.directive("RemovePackage", json("{'clientId':'SPEECHLET_todolist','uri':'" + APL_URI + "'}"));
        onWorker(() -> {
            packageManager.unsubscribe(CLIENT, subscription,
                    IUnsubscribeResultCallback.Stub.asInterface(acrossProcesses(new IUnsubscribeResultCallback.Stub() {
                        @Override public void onSuccess() { heard.add("unsubscribed"); }
                        @Override public void onFailure(int code, String message) { heard.add(code + " " + message); }
                    })));
            return null;
        });
        // Five entries are expected: connected, start, success, removed and unsubscribed. The
        // second install comes only after the unsubscribe answer, so the final list proves the
        // listener no longer hears installs.
        waitFor(() -> heard.size() == 5);
        run.directive("InstallPackage", APL);
        packageManager.disconnect(CLIENT);
        assertEquals(Arrays.asList("connected", "start " + APL_URI, "success " + APL_URI, "removed " + APL_URI,
                "unsubscribed"), heard);
    }

    @Test
    public void getResourceAnswersEachRequestThatItCannotServeWithItsErrorCode() throws Exception {
        // With nothing installed, the default resource fails with 103, naming the manifest path.
        assertEquals("103 Resource not found: " + APL_URI + "/manifest", resource(""));
        run.directive("InstallPackage", APL.replace("\"widgetId\":\"todolist-package\"", "\"widgetId\":\"other\""));
        assertEquals("101 Default document is not defined for package:todolist-package", resource(""));
        // A path that starts inside the package is still refused once .. takes it outside.
        assertEquals("102 Resource path is outside of the package directory", resource("documents/../../x.json"));
        // A widget's content that is not on disk is restored from the data store.
        run.directive("InstallPackage", WIDGET);
        // The delete must succeed, or the next read would not show the content being restored.
        assertTrue(new File(run.packageDir("amzn1.ask.skill.w1", "weather"), "content").delete());
        assertEquals(WIDGET_URI + "/content {\"city\":\"Seattle\"}", resource("amzn1.ask.skill.w1", "weather", ""));
    }

    private String state(String uri) throws Exception {
        // Each call gets its own future, completed either with the state's object or with "code
        // message".
        CompletableFuture<String> answer = new CompletableFuture<>();
        onWorker(() -> {
            packageManager.getState(CLIENT, uri, IGetStateCallback.Stub.asInterface(acrossProcesses(new IGetStateCallback.Stub() {
                @Override public void onSuccess(IParcelableObject state) { answer.complete(state.getObject()); }
                @Override public void onFailure(int code, String message) { answer.complete(code + " " + message); }
            })));
            return null;
        });
        // get is called only after isDone, so it returns at once.
        waitFor(answer::isDone);
        return answer.get();
    }

    /** "uri content" of a resource, read through its file descriptor, or "code message". */
    private String resource(String path) throws Exception {
        return resource("todolist", "todolist-package", path);
    }

    private String resource(String authority, String packageId, String path) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        packageManager.getResource(authority, packageId, path, CLIENT,
                IGetResourceCallback.Stub.asInterface(acrossProcesses(new IGetResourceCallback.Stub() {
                    @Override public void onSuccess(IParcelableResource resource) { answer.complete(resource); }
                    @Override public void onFailure(int code, String message) { answer.complete(code + " " + message); }
                })));
        // The service has finished the request, and closed its descriptor, when it lets go of the
        // package's lock. (Robolectric can use a descriptor read from a parcel only after that.)
        PackageURI packageUri = PackageURI.parse(authority, packageId, null);
        // packageUri is null when the parts are invalid; then there is no lock to wait on, only
        // the answer.
        waitFor(() -> answer.isDone()
                && (packageUri == null || PMSyncManager.getPackageLock(packageUri).getReadLockCount() == 0));
        // Any answer that is not a resource is the "code message" string built in onFailure.
        if (!(answer.get() instanceof IParcelableResource)) {
            return (String) answer.get();
        }
        IParcelableResource resource = (IParcelableResource) answer.get();
        // AutoCloseInputStream closes the descriptor when the stream closes at the end of the try
        // block.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(resource.getParcelFileDescriptor())) {
            return resource.getUri() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
