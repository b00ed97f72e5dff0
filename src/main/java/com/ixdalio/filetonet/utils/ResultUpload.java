/*
 * Carries one reply to an uploaded part: the status, where 1 means the whole file has arrived,
 * plus the link, key and server, each null when the reply leaves it out.
 */
package com.ixdalio.filetonet.utils;

/**
 * Ответ сервера на отправленную часть файла
 */
public class ResultUpload {

	/** 1 - весь файл на сервере */
	private int status;

	private String link;

	private String key;

	private String server;

	public ResultUpload(int status, String link, String key, String server) {
		this.status = status;
		this.link = link;
		this.key = key;
		this.server = server;
	}

	public int getStatus() {
		return status;
	}

	public String getLink() {
		return link;
	}

	public String getKey() {
		return key;
	}

	public String getServer() {
		return server;
	}
}
