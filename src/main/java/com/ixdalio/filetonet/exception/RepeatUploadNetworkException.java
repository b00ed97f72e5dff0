/*
 * Wraps the network, HTTP or JSON failure that caused it, kept as its cause.
 */
package com.ixdalio.filetonet.exception;

/**
 * Ошибка сети или сервера, операцию нужно повторить
 */
public class RepeatUploadNetworkException extends Exception {

	public RepeatUploadNetworkException(Throwable cause) {
		super(cause);
	}
}
