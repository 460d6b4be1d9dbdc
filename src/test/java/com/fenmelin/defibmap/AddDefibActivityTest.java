/*
 * Robolectric tests that drive AddDefibActivity through its two buttons. One fakes camera and mail
 * apps so both intents resolve, then follows a capture through to the sent intent. The other
 * checks that submit without a picture only shows a toast.
 */
package com.fenmelin.defibmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDefibActivityTest {
    // Opened as MapFragment's long press opens it.
    private static AddDefibActivity open() {
        Intent intent = new Intent().putExtra("long", "-1.4").putExtra("lat", "52.5");
        return Robolectric.buildActivity(AddDefibActivity.class, intent).setup().get();
    }

    @Test
    public void takesPictureAndSendsSuggestion() throws Exception {
        AddDefibActivity activity = open();
        // Without these fake apps the activity's resolveActivity checks find nothing, and neither
        // the camera nor the mail intent would start.
        MapFragmentTest.install(activity, "camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        MapFragmentTest.install(activity, "mail", new IntentFilter(Intent.ACTION_SEND, "image/*"));

        activity.findViewById(R.id.takePicture).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The uri the activity made in the media store, kept to compare with what it later sends.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Hands RESULT_OK back to onActivityResult, which makes that uri the picture; the data
        // intent can be null because the camera wrote to the uri itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        activity.findViewById(R.id.submit).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.submit_email), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The text puts lat before long: 52.5, then -1.4.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("52.5, -1.4"));
        assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitWithoutPictureSendsNothing() {
        AddDefibActivity activity = open();
        activity.findViewById(R.id.submit).performClick();

        // Submit returns right after the toast, so no intent starts and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please take a picture of the defibrillator first", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
