package com.amazon.alexa.datastore.packagemanager.directive;

import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.APL;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.APL_URI;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.WIDGET;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.WIDGET_URI;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.deviceContext;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.json;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.onWorker;
import static com.amazon.alexa.datastore.packagemanager.PackageManagerRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import amazon.speech.simclient.event.EventMetadata;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Pair;

import com.amazon.alexa.datastore.packagemanager.PackageManagerRun;
import com.amazon.alexa.datastore.packagemanager.storage.DataStoreAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DirectiveReceiverTest {
    private static final String APL_NS = "Package_todolist_todolist-package";
    private static final String WIDGET_NS = "Widget_SKILL_amzn1.ask.skill.w1_weather";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PackageManagerRun run;

    @Before
    public void setUp() throws Exception {
        // A new process per test, which also clears stored device contexts and the pending-report
        // flag.
        run = new PackageManagerRun();
        // Another app that listens for package state changes.
        ComponentName listener = new ComponentName("com.other.app", "com.other.app.StateReceiver");
        // Registers another app's receiver for the state change action, so the broadcasts have a
        // target that stateBroadcasts can check.
        shadowOf(run.app.getPackageManager()).addReceiverIfNotPresent(listener);
        shadowOf(run.app.getPackageManager()).addIntentFilterForReceiver(listener,
                new IntentFilter(StateChangeBroadcastSender.PACKAGE_STATE_CHANGED_BROADCAST));
    }

    @Test
    public void installPackageWritesFilesAndStatesBroadcastsAndSchedulesOneStateReport() throws Exception {
        // Installs both packages, each directive running its service to completion before the
        // next.
        run.directive("InstallPackage", APL);
        run.directive("InstallPackage", WIDGET);

        File apl = run.packageDir("todolist", "todolist-package");
        // The manifest is written alongside the resource files.
        assertEquals("[data/main.json, documents/main.json, manifest, presentations/main.json]", files(apl));
        JsonNode main = read(apl, "presentations/main.json");
        // The installed presentation carries the contents its documentUrl and datasourceUrl
        // pointed to, plus the granted extensions, and no longer has the two url fields. This
        // gives "APL Buy milk alexaext:ds:10 false".
        assertEquals("APL Buy milk alexaext:ds:10 false", main.at("/document/type").asText() + " "
                + main.at("/datasource/title").asText() + " " + main.at("/extensions/granted/0/uri").asText() + " "
                + (main.has("documentUrl") || main.has("datasourceUrl")));
        assertEquals("1.0.2", read(apl, "manifest").get("version").asText());
        File widget = run.packageDir("amzn1.ask.skill.w1", "weather");
        assertEquals("[assets/strings.json, content, credentials, manifest]", files(widget));
        assertEquals("Seattle", read(widget, "content").get("city").asText());
        // (PackageManagerServiceTest hears the IN_PROGRESS that comes first.)
        assertEquals(Arrays.asList("{\"state\":\"INSTALLED\",\"widgetVersion\":\"1.0.2\"} PACKAGE",
                "{\"state\":\"INSTALLED\",\"widgetVersion\":\"2.1\"} WIDGET {\"city\":\"Seattle\"}"),
                store(a -> Arrays.asList(a.getValue(APL_NS, "widgetState") + " " + a.getValue(APL_NS, "packageType"),
                        a.getValue(WIDGET_NS, "widgetState") + " " + a.getValue(WIDGET_NS, "packageType") + " "
                                + a.getValue(WIDGET_NS, "content"))));
        // Broadcasts come in install order, one per package.
        assertEquals(Arrays.asList(APL_URI + " INSTALLED", WIDGET_URI + " INSTALLED"), stateBroadcasts());

        // One state report for both installs, five minutes after the first.
        assertNull(deviceContext());
        // Moves the main looper clock five minutes so the delayed report can run; waitFor then
        // lets its worker finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> deviceContext() != null);
        // Compared as JSON trees so field order does not matter; the reported uri drops the
        // trailing slash that the directive sent.
        assertEquals(MAPPER.readTree(json("{'installedPackages':["
                + "{'clientId':'SPEECHLET_todolist','uri':'" + APL_URI + "','version':'1.0.2'},"
                + "{'clientId':'SKILL_amzn1.ask.skill.w1','uri':'" + WIDGET_URI + "','version':'2.1'}]}")),
                MAPPER.readTree(deviceContext()));
        // Both installs produce a single StateReport event.
        assertEquals(Collections.singletonList("StateReport"), run.eventNames());
    }

    @Test
    public void removePackageDeletesFilesAndNamespacesBroadcastsAndSendsAStateReport() throws Exception {
        run.directive("InstallPackage", APL);
        run.directive("InstallPackage", WIDGET);

        // The uri here has a trailing slash and the second remove has none; both are accepted.
        run.directive("RemovePackage", json("{'clientId':'SPEECHLET_todolist','uri':'" + APL_URI + "/'}"));
        assertFalse(run.packageDir("todolist", "todolist-package").exists());
        assertEquals("[assets/strings.json, content, credentials, manifest]",
                files(run.packageDir("amzn1.ask.skill.w1", "weather")));
        // Removal deletes the package's namespace as well as its files.
        assertEquals(Collections.singletonList(WIDGET_NS), store(DataStoreAccessor::getAllNamespaces));
        // The remove updates the device context without moving the clock, leaving one package in
        // it.
        assertEquals(1, MAPPER.readTree(deviceContext()).get("installedPackages").size());

        run.directive("RemovePackage", json("{'clientId':'SKILL_amzn1.ask.skill.w1','uri':'" + WIDGET_URI + "'}"));
        assertFalse(run.packageDir("amzn1.ask.skill.w1", "weather").exists());
        assertEquals(Collections.emptyList(), store(DataStoreAccessor::getAllNamespaces));
        // After the last remove, the device context holds an empty list instead of being absent.
        assertEquals("{\"installedPackages\":[]}", deviceContext());
        assertEquals(Arrays.asList(APL_URI + " INSTALLED", WIDGET_URI + " INSTALLED", APL_URI + " REMOVED",
                WIDGET_URI + " REMOVED"), stateBroadcasts());
        // One StateReport per remove.
        assertEquals(Arrays.asList("StateReport", "StateReport"), run.eventNames());
    }

    @Test
    public void reportStateAddsTheInstalledPackagesToTheDeviceContextThenSendsAStateReport() throws Exception {
        // Only this install succeeds; the widget's resource path leaves its package directory.
        run.directive("InstallPackage", APL);
        // This widget's install fails: it is left out of the report.
        run.directive("InstallPackage", WIDGET.replace("assets/strings.json", "../strings.json"));
        // Installs alone have not yet set the device context here.
        assertNull(deviceContext());

        // ReportState takes an empty payload and reports only installed packages.
        run.directive("ReportState", "{}");
        assertEquals(MAPPER.readTree(json("{'installedPackages':[{'clientId':'SPEECHLET_todolist','uri':'"
                + APL_URI + "','version':'1.0.2'}]}")), MAPPER.readTree(deviceContext()));
        // Sorted, because the order of the error event and the report is not checked.
        assertEquals(Arrays.asList("PackageManagerError", "StateReport"),
                run.eventNames().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void failedInstallsSendAnErrorEventAndRecordFailedOnlyWithoutAnEarlierState() throws Exception {
        // A resource path that leaves the package: nothing is written, FAILED is stored and broadcast.
        run.directive("InstallPackage", WIDGET.replace("assets/strings.json", "../escape.json"));
        // The parent folder of the widget's package, named by its authority.
        File authority = run.packageDir("amzn1.ask.skill.w1", "weather").getParentFile();
        // Passes when the authority folder is absent or empty, so nothing was written.
        assertFalse(authority.exists() && authority.list().length > 0);
        assertEquals("FAILED", store(a -> a.getPackageState(WIDGET_NS).getState()));
        // An update that fails leaves the installed package and its state as they were.
        run.directive("InstallPackage", APL);
        // An update whose resource path is absolute, so it falls outside the package directory.
        run.directive("InstallPackage", APL.replace("\"path\":\"data/main.json\"", "\"path\":\"/tmp/x.json\""));
        assertEquals("1.0.2", read(run.packageDir("todolist", "todolist-package"), "manifest").get("version").asText());
        assertEquals("INSTALLED", store(a -> a.getPackageState(APL_NS).getState()));
        // A uri that is no package uri: an error event, no state.
        run.directive("InstallPackage", APL.replace(APL_URI + "/", "http://todolist/p/"));
        // Only the failed widget and the installed APL package have namespaces; the http uri
        // created none.
        assertEquals(Arrays.asList(WIDGET_NS, APL_NS), store(DataStoreAccessor::getAllNamespaces));
        // The failed update and the http uri install add no broadcast, so only two states appear.
        assertEquals(Arrays.asList(WIDGET_URI + " FAILED", APL_URI + " INSTALLED"), stateBroadcasts());

        List<String> errors = new ArrayList<>();
        // Keeps only error events, reducing each to "clientId uri message".
        for (Pair<EventMetadata, String> event : run.runEventJobs()) {
            if ("PackageManagerError".equals(event.first.mName)) {
                JsonNode payload = MAPPER.readTree(event.second);
                assertEquals("INSTALL_PACKAGE_ERROR", payload.get("type").asText());
                errors.add(payload.get("clientId").asText() + " " + payload.get("uri").asText() + " "
                        + payload.get("message").asText());
            }
        }
        // Sorted, because delivery order is not asserted.
        Collections.sort(errors);
        assertEquals(Arrays.asList(
                "SKILL_amzn1.ask.skill.w1 " + WIDGET_URI
                        + " Error while installing package: Path ../escape.json is outside of the package directory",
                "SPEECHLET_todolist http://todolist/p/ Package URI is null",
                "SPEECHLET_todolist " + APL_URI
                        + " Error while installing package: Path /tmp/x.json is outside of the package directory"),
                errors);
    }

    @Test
    public void aWidgetWithoutResourcesIsInstalled() throws Exception {
        // A widget with a manifest and no resources key.
        run.directive("InstallPackage", json("{'clientId':'SKILL_amzn1.ask.skill.w1','uri':'" + WIDGET_URI + "/',"
                + "'manifest':{'type':'WIDGET','version':'2.1'}}"));
        assertEquals("INSTALLED", store(a -> a.getPackageState(WIDGET_NS).getState()));
        // The manifest is still written, even with no resources.
        assertEquals("[manifest]", files(run.packageDir("amzn1.ask.skill.w1", "weather")));
        assertEquals(Collections.singletonList(WIDGET_URI + " INSTALLED"), stateBroadcasts());
    }

    @Test
    public void storeOperationsFailAsDocumentedWhenTheDataStoreCannotBeBound() throws Exception {
        // The data store service cannot be bound, so each connection attempt ends in onFailure.
        shadowOf(run.app).declareActionUnbindable("com.amazon.alexa.datastore.datastoreservice.bind");
        // With binding impossible, reads fail quietly with null or false, while putValue throws
        // IOException.
        assertNull(store(a -> a.getValue(WIDGET_NS, "widgetState")));
        assertFalse(store(a -> a.containsKey(WIDGET_NS, "widgetState")));
        assertNull(store(a -> a.getPackageState(WIDGET_NS)));
        assertNull(store(DataStoreAccessor::getAllNamespaces));
        assertEquals("IOException", store(a -> {
            try {
                a.putValue(WIDGET_NS, "widgetState", "{}");
                return "written";
            } catch (IOException e) {
                return "IOException";
            }
        }));
    }

    /** Reads the package region through the app's own accessor, from a worker as the app does. */
    private <T> T store(Function<DataStoreAccessor, T> read) throws Exception {
        // Runs on a worker because the accessor blocks until the main looper delivers its
        // connection.
        return onWorker(() -> {
            DataStoreAccessor accessor = new DataStoreAccessor(run.app);
            try {
                return read.apply(accessor);
            } finally {
                // Disconnects in finally, so the binding is released even when the read throws.
                accessor.disconnect();
            }
        });
    }

    /** "uri STATE" of each state change broadcast, each sent to the listening app. */
    private List<String> stateBroadcasts() {
        List<String> sent = new ArrayList<>();
        // Covers every broadcast the app sent, filtered to the state change action.
        for (Intent intent : shadowOf(run.app).getBroadcastIntents()) {
            if (StateChangeBroadcastSender.PACKAGE_STATE_CHANGED_BROADCAST.equals(intent.getAction())) {
                // Each state broadcast is addressed explicitly to the registered listener.
                assertEquals("com.other.app.StateReceiver", intent.getComponent().getClassName());
                sent.add(intent.getStringExtra("PACKAGE_URI") + " " + intent.getStringExtra("STATE"));
            }
        }
        return sent;
    }

    private static JsonNode read(File folder, String path) throws Exception {
        return MAPPER.readTree(new File(folder, path));
    }

    /** The files of a folder and its subfolders, by relative path. */
    private static String files(File folder) throws Exception {
        // try-with-resources closes the directory stream. Paths are relative and sorted, so the
        // result reads like "[content, manifest]".
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).map(p -> folder.toPath().relativize(p).toString()).sorted()
                    .collect(Collectors.toList()).toString();
        }
    }
}
