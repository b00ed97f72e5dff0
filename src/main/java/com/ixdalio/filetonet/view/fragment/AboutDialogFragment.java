/*
 * Builds an alert dialog titled with the app name. Its message is the about_text string formatted
 * with the installed version name, and its OK button only closes it.
 */
package com.ixdalio.filetonet.view.fragment;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixdalio.filetonet.R;

/**
 * About dialog with the app's name and version.
 */
public class AboutDialogFragment extends DialogFragment
{
    public static AboutDialogFragment getInstance()
    {
        return new AboutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String version;
        try
        {
            // The lookup is for this app's own package, so NameNotFoundException is not expected;
            // if it happens, it is rethrown unchecked rather than shown.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_text, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
