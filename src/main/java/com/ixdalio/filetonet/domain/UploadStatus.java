/*
 * FileManagementService stores each state by its constant name and reads it back with valueOf, so
 * a renamed constant stops matching saved rows.
 */
package com.ixdalio.filetonet.domain;

/**
 * Состояние загрузки файла
 */
public enum UploadStatus {
	NOT_UPLOADED, UPLOADING, UPLOADED, ERROR_REPEATE, ERROR_CANCELED
}
