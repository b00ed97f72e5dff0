/*
 * Shows one tutorial page by inflating the layout whose id was passed to getInstanse.
 */
package com.ixdalio.filetonet.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One tutorial page showing the layout it was made with.
 */
public class TutorialFragment extends Fragment
{
    private static final String LAYOUT_ID = "layout_id";

    public static TutorialFragment getInstanse(int layoutId)
    {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        // The id is kept in the arguments Bundle rather than a field, so it survives when the
        // system recreates the fragment.
        args.putInt(LAYOUT_ID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to container itself.
        return inflater.inflate(getArguments().getInt(LAYOUT_ID), container, false);
    }
}
