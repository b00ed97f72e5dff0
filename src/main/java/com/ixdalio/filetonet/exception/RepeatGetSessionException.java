package com.ixdalio.filetonet.exception;

/**
 * Сервер не знает сессию, нужно получить новую
 */
public class RepeatGetSessionException extends Exception {
}
