/*
 * Prepares local storage after a program version change by creating the temp folder named by
 * LocalContext; previousVersion is only logged. mkdirs does nothing when the folder already
 * exists, so repeated calls leave it as it is.
 */
package com.ixdalio.filetonet.utils;

import android.content.Context;

import com.ixdalio.filetonet.service.LocalContext;

import java.io.File;

/**
 * Подготовка устройства к новой версии программы
 */
public class Unpacker {

	private Context context;

	private int previousVersion;

	public Unpacker(Context context, int previousVersion) {
		this.context = context;
		this.previousVersion = previousVersion;
	}

	public void unpack() {
		LogUtil.logDebug("Unpack after version " + previousVersion, this);
		new File(LocalContext.getInstance(context).getTempDirectoryPath()).mkdirs();
	}
}
