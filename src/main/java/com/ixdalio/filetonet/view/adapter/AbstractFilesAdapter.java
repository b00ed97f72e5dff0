/*
 * Base for file-list adapters. It holds the activity, the inflater and the StoredFile list, plus
 * the formatters and an animation that subclasses use when binding rows. It supplies item lookup
 * by position, while subclasses such as FilesAdapter provide getCount and getView.
 */
package com.ixdalio.filetonet.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.domain.StoredFile;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class AbstractFilesAdapter extends BaseAdapter
{
    protected Activity activity;
    protected LayoutInflater inflater;
    protected List<StoredFile> files;
    /**
     * The doubled single quote writes a literal apostrophe before the two-digit year. No Locale is
     * passed, so month names follow the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM ''yy");
    @SuppressLint("SimpleDateFormat")
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    protected DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
    /**
     * Two fixed decimals with grouping, so 1234.5 becomes 1,234.50 where the default symbols use a
     * comma and a dot.
     */
    protected DecimalFormat progressFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    protected DecimalFormat fileSizeFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    /**
     * Loaded once in the constructor and shared by every row that shows an upload in progress.
     */
    protected Animation uploadingAnimation;
    public AbstractFilesAdapter(Activity activity, LayoutInflater inflater, List<StoredFile> files)
    {
        this.activity = activity;
        this.inflater = inflater;
        this.files = files;
        uploadingAnimation =  AnimationUtils.loadAnimation(activity, R.anim.uploading_btn);
    }
    /**
     * Returns the held list itself, so edits made through it change what the adapter serves.
     */
    public List<StoredFile> getFiles()
    {
        return files;
    }

    @Override
    public StoredFile getItem(int position)
    {
        return files.get(position);
    }

    /**
     * The id is just the position, so it does not follow a file when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
