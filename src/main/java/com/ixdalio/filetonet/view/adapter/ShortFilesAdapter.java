/*
 * Lists files in compact rows showing only the name and the size, with a remove button on each
 * row. It builds on BaseAdapter directly rather than on AbstractFilesAdapter, and keeps its own
 * size formatter. The remove button carries the row's StoredFile as its tag, so a click handler
 * can find which file to drop from the list returned by getFiles.
 */
package com.ixdalio.filetonet.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.domain.StoredFile;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import ru.prpaha.utilcommons.filesystem.FileOperations;

public class ShortFilesAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private List<StoredFile> files;
    private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
    /**
     * Two fixed decimals with grouping, using default-locale symbols, passed to
     * FileOperations.getFileSize for each row.
     */
    private DecimalFormat fileSizeFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    public ShortFilesAdapter(Context context, LayoutInflater inflater, List<StoredFile> files)
    {
        this.context = context;
        this.inflater = inflater;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<StoredFile> getFiles()
    {
        return files;
    }

    @Override
    public StoredFile getItem(int position)
    {
        return this.files.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when files are removed.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        ViewHolder vh;
        // Inflate the row and look up its children only for a new row; recycled rows reuse the
        // holder from their tag.
        if (row == null)
        {
            row = inflater.inflate(R.layout.short_file_item, parent, false);
            vh = new ViewHolder();
            vh.title = (TextView) row.findViewById(R.id.title);
            vh.fileLength = (TextView) row.findViewById(R.id.fileLength);
            vh.removeBtn = (ImageView) row.findViewById(R.id.removeBtn);
            row.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) row.getTag();
        }
        StoredFile file = getItem(position);
        vh.title.setText(file.getFileName());
        vh.fileLength.setText(FileOperations.getFileSize(file.getFileSize(), fileSizeFormat));
        // Set on every bind so a recycled row's remove button targets the file it now shows.
        vh.removeBtn.setTag(file);
        return row;
    }
    class ViewHolder
    {
        TextView title;
        TextView fileLength;
        ImageView removeBtn;
    }
}
