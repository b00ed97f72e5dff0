/*
 * Builds the rows of the full file list, mapping each StoredFile's upload status to an icon, a
 * short status label and an info line. Rows are recycled through a ViewHolder kept in the row tag,
 * so every bind first clears the animation and the info text a previous file may have left. Each
 * row's context button and block carry the file as their tag. The context button is registered for
 * the activity's context menu, so handlers can read the file back from the clicked view.
 */
package com.ixdalio.filetonet.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;

import java.util.Date;
import java.util.List;

import ru.prpaha.utilcommons.filesystem.FileOperations;

public class FilesAdapter extends AbstractFilesAdapter
{
    public FilesAdapter(Activity activity, LayoutInflater inflater, List<StoredFile> files)
    {
        super(activity, inflater, files);
    }

    @Override
    public int getCount()
    {
        return files.size();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        ViewHolder vh;
        // A fresh row is inflated and its child views are looked up once; recycled rows reuse the
        // holder stored in their tag.
        if (row == null)
        {
            row = inflater.inflate(R.layout.file_item, parent, false);
            vh = new ViewHolder();
            vh.block = row.findViewById(R.id.block1);
            vh.status = (TextView) row.findViewById(R.id.status);
            vh.title = (TextView) row.findViewById(R.id.title);
            vh.context = (LinearLayout) row.findViewById(R.id.contextBtn);
            vh.info = (TextView) row.findViewById(R.id.info);
            vh.fileLength = (TextView) row.findViewById(R.id.fileLength);
            vh.statusImg = (ImageView) row.findViewById(R.id.statusImg);
            row.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) row.getTag();
        }
        StoredFile file = getItem(position);
        vh.title.setText(file.getFileName());
        // Reset first, because a recycled row may still carry the upload animation or an old info
        // line.
        vh.statusImg.setAnimation(null);
        vh.info.setText("");
        // A file queued for retry shows the same as one never uploaded: both as waiting.
        if (file.getStatus().equals(UploadStatus.ERROR_REPEATE)||file.getStatus().equals(UploadStatus.NOT_UPLOADED))
        {
            vh.statusImg.setImageResource(R.drawable.wait_icon);
            vh.status.setText(R.string.short_upload_status_waiting);
        }
        else if (file.getStatus().equals(UploadStatus.ERROR_CANCELED))
        {
            vh.statusImg.setImageResource(R.drawable.error_icon);
            vh.status.setText(R.string.short_upload_status_fail);
        }
        else if (file.getStatus().equals(UploadStatus.UPLOADED))
        {
            vh.statusImg.setImageResource(R.drawable.success_icon);
            vh.status.setText(R.string.short_upload_status_finish);
            Date now = new Date();
            // Finished files show the end time, or the start time when no end date was stored.
            // Anything older than 86400000 ms (24 hours) prints the day, otherwise the clock time.
            // A file finished 30 hours ago shows the date, one finished 2 hours ago shows HH:mm,
            // and exactly 24 hours still shows the time.
            if (file.getEndDate() == null)
            {
                if (now.getTime()  - file.getStartDate().getTime() > 86400000)
                {
                    vh.info.setText(activity.getString(R.string.info_template, dateFormat.format(file.getStartDate())));
                }
                else
                {
                    vh.info.setText(activity.getString(R.string.info_template, timeFormat.format(file.getStartDate())));
                }
            }
            else
            {
                if (now.getTime()  - file.getEndDate().getTime() > 86400000)
                {
                    vh.info.setText(activity.getString(R.string.info_template, dateFormat.format(file.getEndDate())));
                }
                else
                {
                    vh.info.setText(activity.getString(R.string.info_template, timeFormat.format(file.getEndDate())));
                }
            }
        }
        else if (file.getStatus().equals(UploadStatus.UPLOADING))
        {
            vh.statusImg.setImageResource(R.drawable.upload_icon);
            // Each uploading row starts the same shared animation instance.
            vh.statusImg.setAnimation(uploadingAnimation);
            double progress =  file.getUploadProgress();
            vh.status.setText(R.string.short_upload_status_process);
            // Progress is formatted with two decimals and a percent sign, so 42.5 becomes 42.50%.
            vh.info.setText(activity.getString(R.string.info_template, progressFormat.format(progress)+"%"));
        }
        else
        {
            // Any other status clears the icon and the label; the info line was already cleared
            // above.
            vh.statusImg.setImageBitmap(null);
            vh.status.setText(null);
        }
        // Tags are set on every bind so a recycled row points at the file it now shows, not the
        // one it showed before.
        vh.context.setTag(file);
        activity.registerForContextMenu(vh.context);
        vh.block.setTag(file);
        vh.fileLength.setText(FileOperations.getFileSize(file.getFileSize(), fileSizeFormat));
        return row;
    }
    /**
     * Cached child views for one row, stored in the row tag so getView skips repeated lookups.
     */
    class ViewHolder
    {
        TextView title;
        TextView status;
        TextView info;
        TextView fileLength;
        View block;
        LinearLayout context;
        ImageView statusImg;
    }

}
