/*
 * Robolectric tests of the map screen that MainActivity opens, checked through the map stubs,
 * which keep markers, camera and listeners for reading. serveKml answers at the port and path of
 * the kml_url string with stubs/kml/defibs.kml, held back until the reply latch reaches zero, so
 * one test can leave the screen while the download still waits. map and awaitDownload wait for the
 * download by queueing a task on AsyncTask's serial executor, then idle the main looper so that
 * posted results and the stub's map callback run. Dialogs are found through ShadowDialog and
 * pressed by button text.
 */
package com.fenmelin.defibmap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call serveKml; there nothing listens at kml_url, so the
     * download fails.
     */
    private HttpServer server;
    /**
     * A count of zero lets the handler answer at once; the handler reads this field on each
     * request, so a test may swap in a count of one after serveKml to hold the reply.
     */
    private CountDownLatch reply = new CountDownLatch(0);

    @After
    public void stopServer() {
        if (server != null) {
            // Frees the port, which every serveKml binds anew.
            server.stop(0);
        }
    }

    // Serves stubs/kml/defibs.kml at kml_url, once reply is counted down.
    private void serveKml() throws Exception {
        // Only the port and path of kml_url are used; the server itself listens on localhost.
        URL url = new URL(app.getString(R.string.kml_url));
        byte[] kml = Files.readAllBytes(Paths.get("stubs/kml/defibs.kml"));
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            try {
                // Blocks this request on the server's thread until the test counts reply down.
                reply.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is passed on as one.
                throw new InterruptedIOException();
            }
            exchange.sendResponseHeaders(200, kml.length);
            exchange.getResponseBody().write(kml);
            exchange.close();
        });
        server.start();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void knownLocation(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With empty criteria and enabledOnly false, getBestProvider names a provider whether or
        // not it is on, and the location becomes the last known one for that provider.
        Location location = new Location(locationManager.getBestProvider(new Criteria(), false));
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).setLastKnownLocation(location.getProvider(), location);
    }

    // The map that MapFragment was handed, once the KML download it started has ended; the
    // permission request that the start made is taken off the started activities.
    private static GoogleMap map(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clearNextStartedActivities();
        awaitDownload();
        // Runs what the finished download posted back to the main thread.
        shadowOf(getMainLooper()).idle();
        // The stub's getMapAsync only posts its callback, so the map is caught in an array and
        // read after the idle below. The first fragment is the MapFragment that MainActivity
        // added; its child SupportMapFragment keeps one GoogleMap in a field, so this is the very
        // map MapFragment was handed.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    // Lets the map become ready and waits until the KML download it starts has ended.
    private static void awaitDownload() throws InterruptedException {
        // Idles first so the map becomes ready and starts its download before the task below is
        // queued.
        shadowOf(getMainLooper()).idle();
        CountDownLatch downloaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after the
        // download queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        assertTrue(downloaded.await(20, SECONDS));
    }

    private static Dialog shownDialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The PrettyDialog stub passes its title on to Dialog.setTitle, which is what the shadow
        // records.
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // the title of the suggest dialog matches too; only the first Button is pressed, and get
        // throws if there is none.
        views.stream().filter(view -> view instanceof Button).findFirst().get().performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Makes an app that answers intents matching the filter.
    static void install(Context context, String packageName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        // Intent.resolveActivity accepts only activities whose filter has CATEGORY_DEFAULT, so
        // without it the fake app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void startShowsMapAndHelpAndAsksForLocation() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.map));
        assertTrue(activity.findViewById(R.id.imageButton).isShown());
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void firstRunShowsTwoMessagesOnce() {
        start();
        click(shownDialog("Thank for downloading our app."), "Done");
        click(shownDialog("Find your nearest defibrillators"), "Done");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        start();
        // ShadowDialog keeps every dialog shown in this test, so two in all means the second start
        // showed neither message again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void helpButtonShowsHowToAdd() {
        MainActivity activity = start();
        activity.findViewById(R.id.imageButton).performClick();
        Dialog help = shownDialog("How to add a new defibrillator");
        click(help, "Close");
        assertFalse(help.isShowing());
    }

    @Test
    public void kmlBecomesMarkersAndCameraGoesToLastKnownLocation() throws Exception {
        serveKml();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        knownLocation(51.5, -0.12);
        GoogleMap map = map(start());

        // defibs.kml yields three markers; the second is checked for title, point and the defibpin
        // icon.
        assertEquals(3, map.getMarkers().size());
        Marker marker = map.getMarkers().get(1);
        assertEquals("Railway Station", marker.getTitle());
        assertEquals(52.553380, marker.getPosition().latitude, 0);
        assertEquals(-1.470210, marker.getPosition().longitude, 0);
        assertEquals(R.drawable.defibpin, marker.getIcon().resourceId);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(51.5, map.getCamera().target.latitude, 0);
        assertEquals(15, map.getCamera().zoom, 0);
    }

    @Test
    public void withoutKnownLocationCameraShowsWideView() throws Exception {
        serveKml();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        GoogleMap map = map(start());

        // With no last known location the camera goes to the first marker's point, the one the
        // navigation test expects, at zoom 5.
        assertEquals(52.561928, map.getCamera().target.latitude, 0);
        assertEquals(-1.464854, map.getCamera().target.longitude, 0);
        assertEquals(5, map.getCamera().zoom, 0);
    }

    @Test
    public void withoutPermissionCameraStays() throws Exception {
        serveKml();
        knownLocation(51.5, -0.12);
        GoogleMap map = map(start());

        assertEquals(3, map.getMarkers().size());
        // Without the grant the camera is never moved, so the stub still reports null, while the
        // markers are added all the same.
        assertNull(map.getCamera());
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void failedDownloadLeavesMapEmpty() throws Exception {
        // No serveKml here, so the download fails and the map is left empty.
        GoogleMap map = map(start());
        assertTrue(map.getMarkers().isEmpty());
        assertNull(map.getCamera());
    }

    @Test
    public void placemarkWithoutCoordinatesIsSkipped() throws Exception {
        MainActivity activity = start();
        // No server runs, so the map is empty and its single marker must come from the readKml
        // call below, which skips the placemark that has no coordinates.
        GoogleMap map = map(activity);
        ((MapFragment) activity.getSupportFragmentManager().getFragments().get(0)).readKml(new ByteArrayInputStream(
                ("<kml><Placemark><name>No point</name></Placemark>"
                        + "<Placemark><name>Hall</name><coordinates>-1.4,52.5</coordinates></Placemark></kml>").getBytes()));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Hall", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void leavingDuringDownloadDropsTheKml() throws Exception {
        serveKml();
        reply = new CountDownLatch(1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen is torn down while the server still holds the reply; then the download ends
        // and its result is run, and the test passes if nothing throws.
        controller.pause().stop().destroy();
        reply.countDown();
        awaitDownload();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void grantBeforeMapIsReadyLeavesSetupToKml() throws Exception {
        serveKml();
        // The stub's getMapAsync only posts, and nothing idles the main looper until map(), so the
        // grant below reaches the fragment before the map does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map(activity).isMyLocationEnabled());
    }

    @Test
    public void grantedPermissionShowsMyLocation() throws Exception {
        MainActivity activity = start();
        GoogleMap map = map(activity);
        knownLocation(51.5, -0.12);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // The grant is delivered by hand after the map is ready; the camera is then expected at
        // the location set above.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(map.isMyLocationEnabled());
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
        assertEquals(-0.12, map.getCamera().target.longitude, 0);
        assertEquals(15, map.getCamera().zoom, 0);
    }

    @Test
    public void infoWindowShowsNameAndStartsNavigation() throws Exception {
        serveKml();
        MainActivity activity = start();
        GoogleMap map = map(activity);
        Marker marker = map.getMarkers().get(0);

        // tapMarker gives the adapter's view, which shows the marker's name in R.id.textView.
        TextView window = map.tapMarker(marker).findViewById(R.id.textView);
        assertEquals("Village Hall", window.getText().toString());
        // No app takes google.navigation yet, so this tap starts nothing.
        map.tapInfoWindow(marker);
        assertNull(shadowOf(activity).getNextStartedActivity());

        IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
        navigation.addDataScheme("google.navigation");
        install(activity, "com.google.android.apps.maps", navigation);
        map.tapInfoWindow(marker);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The first marker's point goes into the navigation uri as latitude, then longitude.
        assertEquals("google.navigation:q=52.561928,-1.464854", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    @Test
    public void longPressSuggestsNewLocation() throws Exception {
        serveKml();
        MainActivity activity = start();
        GoogleMap map = map(activity);

        map.longPress(new LatLng(52.5, -1.4));
        click(shownDialog("Suggest new defibrillator location"), "Cancel");
        assertNull(shadowOf(activity).getNextStartedActivity());

        map.longPress(new LatLng(52.5, -1.4));
        // The button text equals the title, which click passes over because it only presses
        // Buttons.
        click(shownDialog("Suggest new defibrillator location"), "Suggest new defibrillator location");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddDefibActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("52.5", started.getStringExtra("lat"));
        assertEquals("-1.4", started.getStringExtra("long"));
    }
}
