// Stand-in for the outside library ru.prpaha.utilcommons (served by no registry): its file picker,
// with the extras FileToNet sets. Lists a folder, enters a folder on a click, returns a clicked file.
package ru.prpaha.utilcommons.filesystem.filedialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileDialog extends ListActivity {

	private File[] entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(getIntent().getBooleanExtra("START_FROM_SD", false) ? Environment.getExternalStorageDirectory() : new File("/"));
	}

	private void show(File folder) {
		setTitle(folder.getAbsolutePath());
		File[] files = folder.listFiles();
		entries = files == null ? new File[0] : files;
		Arrays.sort(entries);
		String[] names = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			names[i] = entries[i].isDirectory() ? entries[i].getName() + "/" : entries[i].getName();
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (entries[position].isDirectory()) {
			show(entries[position]);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_FILE", entries[position].getAbsolutePath()));
			finish();
		}
	}
}
