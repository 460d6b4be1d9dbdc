/*
 * Takes the coordinates as the strings in the starting intent's lat and long extras and shows
 * them. The picture button asks a camera app to write into a new media-store entry. Submit works
 * only once a capture came back with RESULT_OK, and then sends one intent with address, subject,
 * coordinates and picture.
 */
package com.fenmelin.defibmap;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

// Suggests a new defibrillator location: the user takes a picture of it, and the suggestion is sent
// with the picture and the coordinates that MapFragment hands on.
public class AddDefibActivity extends Activity {
    /**
     * Request code; onActivityResult ignores results that carry any other.
     */
    private static final int TAKE_PICTURE = 1;
    private String lat;
    private String lng;
    // Where the camera writes the picture, and the picture once the camera has come back with it.
    private Uri photoUri;
    private Uri picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_defib);
        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("long");
        ((TextView) findViewById(R.id.location)).setText("Location: " + lat + ", " + lng);

        findViewById(R.id.takePicture).setOnClickListener(view -> {
            // Each press makes a fresh, empty image entry and keeps its uri in photoUri, where the
            // camera app is told to write.
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // With no app for ACTION_IMAGE_CAPTURE nothing starts, and picture stays null.
            if (camera.resolveActivity(getPackageManager()) != null) { startActivityForResult(camera, TAKE_PICTURE); }
        });

        findViewById(R.id.submit).setOnClickListener(view -> {
            if (picture == null) {
                Toast.makeText(this, "Please take a picture of the defibrillator first", Toast.LENGTH_SHORT).show();
                return;
            }
            // The grant flag set at the end lets the receiving app read the picture's content uri.
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.submit_email)})
                    .putExtra(Intent.EXTRA_SUBJECT, "New defibrillator location")
                    .putExtra(Intent.EXTRA_TEXT, "Suggested defibrillator location: " + lat + ", " + lng)
                    .putExtra(Intent.EXTRA_STREAM, picture)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The screen closes only once some app takes the send intent; with none it stays open
            // and keeps the picture.
            if (send.resolveActivity(getPackageManager()) != null) {
                startActivity(send);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
            // photoUri becomes picture only on RESULT_OK, so a cancelled capture keeps the earlier
            // picture, or none.
            picture = photoUri;
            ((ImageView) findViewById(R.id.picture)).setImageURI(picture);
        }
    }
}
