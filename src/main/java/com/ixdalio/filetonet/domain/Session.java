/*
 * Holds the upload session the server hands out: the server to send parts to, the session id, the
 * size each part must have, and when the session expires. All fields are set once in the
 * constructor and only read afterwards.
 */
package com.ixdalio.filetonet.domain;

import java.util.Date;

/**
 * Сессия загрузки, выданная сервером
 */
public class Session {

	private String server;

	private String sessionId;

	private int partSize;

	private Date exepiryDate;

	public Session(String server, String sessionId, int partSize, Date exepiryDate) {
		this.server = server;
		this.sessionId = sessionId;
		this.partSize = partSize;
		this.exepiryDate = exepiryDate;
	}

	public String getServer() {
		return server;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getPartSize() {
		return partSize;
	}

	public Date getExepiryDate() {
		return exepiryDate;
	}
}
