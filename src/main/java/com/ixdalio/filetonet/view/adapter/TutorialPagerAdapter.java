/*
 * Supplies the six tutorial pages to the pager, in order. Each page is a TutorialFragment built
 * from one of six layouts, tutorial1 to tutorial6.
 */
package com.ixdalio.filetonet.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.view.fragment.TutorialFragment;

public class TutorialPagerAdapter extends FragmentPagerAdapter
{

    public TutorialPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public int getCount()
    {
        // Must match the switch cases below, because the pager asks only for positions 0 through
        // getCount() minus 1.
        return 6;
    }

    @Override
    public Fragment getItem(int i)
    {
        // Position i maps to layout tutorial(i+1); any index outside 0 to 5 leaves fragment null.
        TutorialFragment fragment = null;
        switch (i)
        {
            case 0:
                fragment = TutorialFragment.getInstanse(R.layout.tutorial1);
                break;
            case 1:
                fragment = TutorialFragment.getInstanse(R.layout.tutorial2);
                break;
            case 2:
                fragment = TutorialFragment.getInstanse(R.layout.tutorial3);
                break;
            case 3:
                fragment = TutorialFragment.getInstanse(R.layout.tutorial4);
                break;
            case 4:
                fragment = TutorialFragment.getInstanse(R.layout.tutorial5);
                break;
            case 5:
                fragment = TutorialFragment.getInstanse(R.layout.tutorial6);
                break;
        }
        return fragment;
    }

}
