/*
 * Steps TutorialActivity through its six pages, checking the page label and the Back, Next and Up
 * controls. It also checks when MainActivity opens RateDialog, and what each RateDialog button
 * does to LocalContext's rate date and shown-rate flag. The rate state is set on LocalContext
 * before each activity is built, and a new activity is built after every change.
 */
package com.ixdalio.filetonet;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdalio.filetonet.service.LocalContext;
import com.ixdalio.filetonet.view.MainActivity;
import com.ixdalio.filetonet.view.RateDialog;
import com.ixdalio.filetonet.view.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TutorialAndRateTest extends TestSupport {
    /**
     * 4 × 24 × 3600 × 1000 = 345,600,000 ms, more than the three days after the rate date that the
     * prompt waits.
     */
    private static final long FOUR_DAYS = 4 * 24 * 3600 * 1000L;

    @Test
    public void tutorialPagesWithBackNextLabelAndUp() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView index = tutorial.findViewById(R.id.index);
        assertEquals("1 of 6", index.getText().toString());
        assertFalse(tutorial.findViewById(R.id.backBtn).isEnabled());
        // Five clicks on Next take the tutorial from page 1 to page 6.
        for (int i = 0; i < 5; i++) {
            find(tutorial, "Next").performClick();
        }
        // Runs work the clicks posted to the main looper before the label and buttons are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("6 of 6", index.getText().toString());
        assertFalse(tutorial.findViewById(R.id.nextBtn).isEnabled());
        assertTrue(tutorial.findViewById(R.id.backBtn).isEnabled());
        assertTrue(find(tutorial, "A file removed from the server leaves the list by itself.").isShown());
        find(tutorial, "Back").performClick();
        assertEquals("5 of 6", index.getText().toString());
        assertTrue(tutorial.findViewById(R.id.nextBtn).isEnabled());
        // The Up (home) item must finish the activity.
        shadowOf(tutorial).clickMenuItem(android.R.id.home);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void ratePromptComesThreeDaysAfterItsDateUnlessTurnedOff() {
        LocalContext lContext = LocalContext.getInstance(context());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start the rate date is about now, so no prompt is shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Moving the rate date four days back makes the next MainActivity start RateDialog.
        lContext.setRateDate(new Date(System.currentTimeMillis() - FOUR_DAYS));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RateDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Once the rate counts as shown, no prompt appears, even with the date still four days
        // back.
        lContext.setShowRate(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rateLaterShareBackAndDontShowAgain() {
        LocalContext lContext = LocalContext.getInstance(context());
        lContext.setRateDate(new Date(System.currentTimeMillis() - FOUR_DAYS));
        RateDialog rate = Robolectric.buildActivity(RateDialog.class).setup().get();
        find(rate, "Share").performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(rate).getNextStartedActivity().getAction());
        // Later finishes the dialog and sets the rate date back to now, which postpones the prompt
        // without marking it shown.
        find(rate, "Later").performClick();
        assertTrue(rate.isFinishing());
        assertTrue(System.currentTimeMillis() - lContext.getRateDate().getTime() < 60_000);
        assertFalse(lContext.shownRate());

        rate = Robolectric.buildActivity(RateDialog.class).setup().get();
        ((CheckBox) rate.findViewById(R.id.dont_show)).setChecked(true);
        rate.onBackPressed();
        assertTrue(lContext.shownRate());

        // Clears the flag so the next case starts with the prompt not yet shown.
        lContext.setShowRate(false);
        rate = Robolectric.buildActivity(RateDialog.class).setup().get();
        find(rate, "Rate").performClick();
        // Rate opens the app's store page through a market: URI and marks the rate as shown.
        assertEquals("market://details?id=com.ixdalio.filetonet", shadowOf(rate).getNextStartedActivity().getDataString());
        assertTrue(lContext.shownRate());

        lContext.setShowRate(false);
        // With checkActivities on, starting an activity that nothing can handle throws, as on a
        // device without a store app; Rate must still mark the rate as shown and finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rate = Robolectric.buildActivity(RateDialog.class).setup().get();
        find(rate, "Rate").performClick();
        assertTrue(lContext.shownRate());
        assertTrue(rate.isFinishing());
    }
}
