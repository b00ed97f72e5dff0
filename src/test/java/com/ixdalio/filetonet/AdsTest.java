/*
 * Checks the ad block on the main screen end to end. Once the ads service is bound, the block
 * turns visible with the served app's name and description, and a click opens that app's URL.
 * After the advertised package is installed, the block hides on the next resume.
 */
package com.ixdalio.filetonet;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.ixdalio.filetonet.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends TestSupport {

    @Test
    public void adFromServerShowsOpensItsUrlAndInstalledAppHidesBlock() throws Exception {
        bindAdsService();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View block = main.findViewById(R.id.adsBlock);
        // The ad arrives asynchronously, so the test polls until the block is visible instead of
        // asserting at once.
        waitUntil(() -> block.getVisibility() == View.VISIBLE);
        assertEquals("Notes Keeper", ((TextView) main.findViewById(R.id.adsText)).getText().toString());
        assertEquals("Quick notes that sync between your devices",
                ((TextView) main.findViewById(R.id.adsDescription)).getText().toString());
        block.performClick();
        assertEquals(adsServer.url() + "/notes-keeper", shadowOf(main).getNextStartedActivity().getDataString());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.noteskeeper";
        shadowOf(context().getPackageManager()).installPackage(installed);
        // The pause-resume cycle is what lets the screen notice the newly installed package.
        controller.pause().resume();
        waitUntil(() -> block.getVisibility() == View.GONE);
        controller.pause();
    }
}
