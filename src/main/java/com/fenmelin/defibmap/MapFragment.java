package com.fenmelin.defibmap;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import libs.mjn.prettydialog.PrettyDialog;
import libs.mjn.prettydialog.PrettyDialogCallback;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    // Variables
    SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // 69 is the request code that onRequestPermissionsResult matches on. Both request
            // sites and the check must keep the same value.
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 69);
        }
    }
    // Creates the fragment view
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout pages latyout
        View mapFragView = layoutInflater.inflate(R.layout.map_layout, container, false);

        // Find the map fragment
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // Prep map
        mapFragment.getMapAsync(this);

        // Show help menu
        ImageButton helpImageBtn = mapFragView.findViewById(R.id.imageButton);
        helpImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrettyDialog help = new PrettyDialog(getActivity());
                help.setTitle("How to add a new defibrillator")
                        .setMessage("Zoom in on the map to the defib location and hold your finger on the location, follow the intructions that follow.")
                        .setIcon(R.drawable.defibicon)  // Icon Resource ID or Icon Drawable
                        .addButton("Close",     // button text
                                R.color.pdlg_color_white,   // button text color
                                R.color.pdlg_color_red,   // button background color
                                new PrettyDialogCallback() {    // button OnClick listener
                                    @Override
                                    public void onClick() {
                                        help.dismiss();
                                    }
                                })
                        .show();
            }
        });

        // Return the fragment view
        return mapFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show first time run message
        // Check if the key "firstRunCompleted" value is "N" or "Y", if "N" set value and show ToDo messages.
        String firstTimeRun = getActivity().getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getString("firstRunCompleted", "N");

        // The flag is saved as "Y" before the dialog is shown, so a user who leaves during the
        // first run will not see the messages again.
        if (firstTimeRun.equals("N")) {
            // Set the value to "Y" as we have just shown the first run message.
            SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE).edit();

            editor.putString("firstRunCompleted", "Y");
            editor.apply();

            // Show the first run message.
            final PrettyDialog firstRun = new PrettyDialog(getActivity());
            firstRun.setTitle("Thank for downloading our app.")
                    .setMessage("Please help us by adding new locations to the map, long press the location on the map and follow the instructions")
                    .setIcon(R.drawable.defibicon)  // Icon Resource ID or Icon Drawable
                    .addButton("Done",     // button text
                            R.color.pdlg_color_white,   // button text color
                            R.color.pdlg_color_red,   // button background color
                            new PrettyDialogCallback() {    // button OnClick listener
                                @Override
                                public void onClick() {
                                    firstRun.dismiss();
                                    // Show next message of help and guidance
                                    ShowNextMsg();
                                }
                            })
                    .show();

        }

        // This repeats the onCreate request only when the fragment was given arguments.
        if(getArguments() != null && ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 69);
        }
    }

    private void ShowNextMsg() {
        // Show the follow-up guidance message.
        final PrettyDialog firstRun2 = new PrettyDialog(getActivity());
        firstRun2.setTitle("Find your nearest defibrillators")
                .setMessage("Use the map to find your nearest defibrillators, you'll never know when you might need one. Although we do our best to keep this map up to date we cannot guarentee the accuracy of some of the locations.")
                .setIcon(R.drawable.defibicon)  // Icon Resource ID or Icon Drawable
                .addButton("Done",     // button text
                        R.color.pdlg_color_white,   // button text color
                        R.color.pdlg_color_red,   // button background color
                        new PrettyDialogCallback() {    // button OnClick listener
                            @Override
                            public void onClick() {
                                firstRun2.dismiss();
                            }
                        })
                .show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 69){
            // googleMap is set only in onMapReady; a grant that arrives before the map is ready is
            // left to readKml, which does the same setup once the markers are in.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && googleMap != null) {
                googleMap.setMyLocationEnabled(true);

                // Used getActivity below since there is no getSystemService in the Fragment class.
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();

                // getBestProvider(criteria, false) also picks providers that are turned off, which
                // is one reason the last known location may be null.
                Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                // No last known location may be available yet right after the grant.
                if (location != null) {
                    LatLng centerMyLoc = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerMyLoc , 15));
                }
            }
        }
    }

    private void retrieveFileFromUrl(){
        DownloadKmlFile downloadKmlFile = new DownloadKmlFile(getString(R.string.kml_url));
        downloadKmlFile.execute();
    }

    @Override
    public void onMapReady(GoogleMap googleMap){
        this.googleMap = googleMap;
        // Change move my location button to use custom location, allows adjustment of position on screen.
        try{
            // Moves the built-in My Location button by finding it through its view tag. If the tag
            // is not there, the chain throws and is caught below, and the button stays in its
            // default place.
            final ViewGroup parent = (ViewGroup) mapFragment.getView().findViewWithTag("GoogleMapMyLocationButton").getParent();
            // post() delays the change until after layout, so that getHeight() returns the
            // measured size instead of 0.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Child index 4 of the button's parent is taken to be the My Location
                        // button. A different child order moves some other view or throws, and the
                        // catch below absorbs it.
                        View btnMyLoc = parent.getChildAt(4);
                        // The button is made square, with both width and height set to its current
                        // height, and pinned to the bottom-left with 150 px of clearance from the
                        // bottom.
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(btnMyLoc.getHeight(), btnMyLoc.getHeight());
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        rlp.bottomMargin = 150;
                        btnMyLoc.setLayoutParams(rlp);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Markers are downloaded only after the map exists, because readKml calls googleMap
        // directly.
        retrieveFileFromUrl();
    }

    public void readKml(InputStream inputStream) {
        try{
            // A null encoding lets the parser detect the encoding from the XML declaration or the
            // bytes themselves.
            XmlPullParser parser = Xml.newPullParser(); parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            boolean found = false; String item = ""; String value = ""; String coordinates = ""; LatLng latLng =  null;

            while (eventType != XmlPullParser.END_DOCUMENT) { switch (eventType) { case XmlPullParser.START_DOCUMENT: break; case XmlPullParser.START_TAG:
                item = parser.getName();
                // Once the first Placemark opens, found stays true for the rest of the document,
                // so any later name or coordinates tag is read, even one outside a Placemark.
                // Each Placemark starts with no name or coordinates, so none carries over from the
                // previous one.
                if (item.equals("Placemark")){
                    found = true; value = ""; coordinates = "";
                }
                if (found) {
                    if (item.equals("name")){
                        // nextText() moves the parser on to the matching END_TAG, so the switch
                        // will next see the event that follows it.
                        value = parser.nextText();
                    }
                    if (item.equals("coordinates")){
                        coordinates = parser.nextText().trim();
                    }
                } break; case XmlPullParser.END_TAG: item = parser.getName();
                if (item.equals("Placemark")){
                    // KML lists each point as "longitude,latitude[,altitude]", so index 1 is the
                    // latitude and index 0 the longitude; e.g. "-1.46,52.56,0" becomes
                    // LatLng(52.56, -1.46). A Placemark with no coordinates text, with fewer than
                    // two parts, or with parts that are not numbers, is skipped.
                    String coorArray[] = coordinates.split(",");
                    try {
                        latLng = new LatLng(Double.valueOf(coorArray[1]), Double.valueOf(coorArray[0]));
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        break;
                    }
                    googleMap.addMarker(new MarkerOptions().position(latLng).title(value).icon(BitmapDescriptorFactory.fromResource(R.drawable.defibpin)));
                } break; default: break; } eventType = parser.next(); }

            // If location permission is granted, zoom to the current location, falling back to a wide view of the UK.
            if(ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED){
                googleMap.setMyLocationEnabled(true);

                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));

                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                // getLastKnownLocation can return null, and then the getLatitude() call throws;
                // the catch turns that into the fallback view.
                try {
                    LatLng centerMyLoc = new LatLng(location.getLatitude(), location.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerMyLoc, 15));
                }
                catch(Exception ex){
                    // This fallback point is used at zoom 5, so a wide area is in view rather than
                    // a street.
                    LatLng centerMyLoc = new LatLng(52.561928, -1.464854);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerMyLoc, 5));
                }
            }

            // Returning null from getInfoWindow keeps the default window frame and fills it with
            // the view from getInfoContents.
            googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {@Override public View getInfoWindow(Marker marker) {return null;}
                @Override public View getInfoContents(final Marker marker) {
                    // Inflate a layout from xml file
                    View mapMarkerInfoWindow = getLayoutInflater().inflate(R.layout.info_title, null);
                    TextView title = mapMarkerInfoWindow.findViewById(R.id.textView);
                    title.setText(marker.getTitle());
                    // The click listener is set again every time an info window is drawn. It reads
                    // its position from the marker that was clicked, so replacing it each time
                    // changes nothing for the user.
                    googleMap.setOnInfoWindowClickListener( new OnInfoWindowClickListener() {@Override public void onInfoWindowClick(Marker clickedMarker){
                        // A google.navigation URI asks for turn-by-turn directions to the
                        // "lat,lng" target.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q="+clickedMarker.getPosition().latitude+","+clickedMarker.getPosition().longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        //Make the intent only open in Google maps
                        mapIntent.setPackage("com.google.android.apps.maps");
                        //Check if it opens
                        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) { startActivity(mapIntent); }
                    }});
                    return mapMarkerInfoWindow;
                }
            });

            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(final LatLng latLng) {
                    // Get the location and take you to the page to add a defib.
                    final PrettyDialog dialog = new PrettyDialog(getActivity());
                    dialog.setTitle("Suggest new defibrillator location")
                            .setMessage("You will be asked to take a picture of the defibrillator before you submit it as a new location")
                            .setIcon(R.drawable.defibicon)  // Icon Resource ID or Icon Drawable
                            .addButton("Suggest new defibrillator location",     // button text
                                    R.color.pdlg_color_white,   // button text color
                                    R.color.pdlg_color_red,   // button background color
                                    new PrettyDialogCallback() {    // button OnClick listener
                                        @Override
                                        public void onClick() {
                                            dialog.dismiss();
                                            // Redirect to add defib location page.
                                            Intent intent = new Intent(getActivity(), AddDefibActivity.class);
                                            Bundle extras = new Bundle();
                                            // AddDefibActivity receives the coordinates as strings
                                            // under the keys "long" and "lat", not as doubles.
                                            extras.putString("long",String.valueOf(latLng.longitude));
                                            extras.putString("lat",String.valueOf(latLng.latitude));
                                            intent.putExtras(extras);
                                            startActivity(intent);
                                        }
                                    })
                            .addButton("Cancel",     // button text
                                    R.color.pdlg_color_white,   // button text color
                                    R.color.pdlg_color_red,   // button background color
                                    new PrettyDialogCallback() {    // button OnClick listener
                                        @Override
                                        public void onClick() {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }

            });

        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    private class DownloadKmlFile extends AsyncTask<String, Void, byte[]> {
        private final String mUrl;
        public DownloadKmlFile(String url) {
            mUrl = url;
        }
        @Override
        protected byte[] doInBackground(String... params) {
            try (InputStream is = new URL(mUrl).openStream()) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int nRead;
                // The file is read in 16 KB chunks into memory, and the whole thing is kept as one
                // byte array before parsing.
                byte[] data = new byte[16384];
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    byteArrayOutputStream.write(data, 0, nRead);
                }
                byteArrayOutputStream.flush();
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                // Returning null tells onPostExecute that the download failed.
                return null;
            }
        }
        @Override
        protected void onPostExecute(byte[] byteArray) {
            // The download failed, or the user left the screen while it ran; there is nothing to
            // parse, or no screen to show it on.
            if (byteArray == null || !isAdded()) {
                return;
            }
            InputStream is = new ByteArrayInputStream(byteArray);
            // onPostExecute runs on the main thread, so readKml can add markers to the map
            // directly.
            readKml(is);
        }
    }
}
