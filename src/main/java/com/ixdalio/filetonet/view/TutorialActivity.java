/*
 * Runs the tutorial as a ViewPager of TutorialPagerAdapter pages, with Back and Next buttons and a
 * label filled from R.string.index with the 1-based page number and the page count. onCreate wires
 * up the views, the adapter and the listener. onPostCreate sets the label and buttons for the
 * starting page, and the listener refreshes them on each later page change. Back and Next only
 * move the pager one page, and disabling them at either end keeps clicks from stepping past the
 * first or last page.
 */
package com.ixdalio.filetonet.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.view.adapter.TutorialPagerAdapter;

public class TutorialActivity extends AppCompatActivity
{
    private TextView indexTV;
    private ViewPager pager;
    private Button backBtn;
    private Button nextBtn;



    /**
     * The Up arrow closes the tutorial; the call still reaches super, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves one page back. Back is disabled on page 0, so a click arrives here only from page 1 or
     * later.
     */
    public void onBackClick(View v)
    {
        pager.setCurrentItem(pager.getCurrentItem() -1);
    }

    /**
     * Mirror of onBackClick; Next is disabled on the last page.
     */
    public void onNextClick(View v)
    {
        pager.setCurrentItem(pager.getCurrentItem() +1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is shown only when there is an action bar, because getSupportActionBar
        // returns null when the theme has none.
        if (actionBar!=null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        backBtn = (Button) findViewById(R.id.backBtn);
        nextBtn  = (Button) findViewById(R.id.nextBtn);
        indexTV = (TextView) findViewById(R.id.index);
        pager = (ViewPager) findViewById(R.id.pager);
        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // pageChangeListener already exists here, because field initializers run when the activity
        // is constructed, before onCreate.
        pager.setOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int i, float v, int i2)
        {

        }

        @Override
        public void onPageSelected(int i)
        {
            // Page indexes are 0-based, so with six pages page 0 fills the label with 1 and 6.
            indexTV.setText(getString(R.string.index, i+1, pager.getAdapter().getCount()));
            // Both buttons are re-enabled first, so leaving an end page undoes the earlier
            // disable. With a single page both end checks match and both buttons stay off.
            backBtn.setEnabled(true);
            nextBtn.setEnabled(true);
            if (i ==0)
            {
                backBtn.setEnabled(false);
            }
            if (i == pager.getAdapter().getCount() -1)
            {
                nextBtn.setEnabled(false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Applies the same label and end checks as onPageSelected to the page shown at start,
        // after onCreate has set the adapter. With six pages and a start at 0, the label gets 1
        // and 6, Back is off and Next stays on.
        indexTV.setText(getString(R.string.index, pager.getCurrentItem()+1, pager.getAdapter().getCount()));
        if (pager.getCurrentItem() ==0)
        {
            backBtn.setEnabled(false);
        }
        if (pager.getCurrentItem() == pager.getAdapter().getCount() -1)
        {
            nextBtn.setEnabled(false);
        }
    }
}
