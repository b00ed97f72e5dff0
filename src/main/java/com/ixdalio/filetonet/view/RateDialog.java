/*
 * Shows the rating prompt as an activity and records the user's answer in LocalContext. The Later
 * button and the back key follow one rule. With the checkbox ticked they call setShowRate(true);
 * otherwise they store the current time through setRateDate. Rate opens the store page and then
 * calls setShowRate(true). Share sends the share text and leaves the prompt open. onCreate must
 * assign lContext and dontShowCheck before any handler runs, since every handler except onShare
 * reads them.
 */
package com.ixdalio.filetonet.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.service.LocalContext;

import java.util.Date;

public class RateDialog extends Activity
{
    /**
     * A market: URI for this package's store page, opened by whichever app handles that scheme.
     */
    private static final String APP_URL = "market://details?id=com.ixdalio.filetonet";
    private LocalContext lContext;
    private CheckBox dontShowCheck;

    /**
     * Back is handled like the Later button, so leaving with the key still stores the choice
     * before the activity closes.
     */
    @Override
    public void onBackPressed()
    {
        if (dontShowCheck.isChecked())
        {
            lContext.setShowRate(true);
        }
        else
        {
            lContext.setRateDate(new Date());
        }
        super.onBackPressed();
    }

    /**
     * Takes a View, as an onClick handler does. It records the same choice as onBackPressed, then
     * finish() closes the prompt.
     */
    public void onLater(View v)
    {
        if (dontShowCheck.isChecked())
        {
            lContext.setShowRate(true);
        }
        else
        {
            lContext.setRateDate(new Date());
        }
        finish();
    }

    public void onRate(View v)
    {
        // If no app handles the market: scheme, the prompt still closes with the flag below set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        lContext.setShowRate(true);
        finish();
    }

    /**
     * Sends the share text as plain text, without finishing the prompt or changing any stored
     * rating state.
     */
    public void onShare(View v)
    {
        Intent socialIntent = new Intent(Intent.ACTION_SEND);
        socialIntent.setType("text/plain");
        socialIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
        startActivity(socialIntent);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Holo dialog theme exists only from Honeycomb on, so older devices keep the theme
        // they already have. It is set before setContentView so the layout inflates with it.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB){
            setTheme(android.R.style.Theme_Holo_Light_Dialog);
        }
        lContext = LocalContext.getInstance(getApplicationContext());
        setContentView(R.layout.rate_layout);
        dontShowCheck = (CheckBox) findViewById(R.id.dont_show);
    }
}
