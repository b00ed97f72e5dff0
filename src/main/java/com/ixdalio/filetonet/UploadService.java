/*
 * Uploads stored files to a remote server in parts and reports their progress. Each real start
 * request queues an Uploader for the passed file, plus an AutoUploader that queues every file
 * still awaiting upload and reschedules itself every ten minutes. Uploaders run one at a time on a
 * single-thread executor. Each one re-reads its file from storage, opens or resumes a session, and
 * sends parts until the server reports completion, persisting the record after each part attempt.
 * Outcomes are broadcast to clients and shown in one progress notification; passing failures queue
 * a fresh Uploader after 1 or 5 seconds, and onDestroy ends the loops through needStopFlag and
 * executor shutdown.
 */
package com.ixdalio.filetonet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ixdalio.filetonet.domain.Session;
import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;
import com.ixdalio.filetonet.exception.RepeatGetSessionException;
import com.ixdalio.filetonet.exception.RepeatUploadNetworkException;
import com.ixdalio.filetonet.service.FileManagementService;
import com.ixdalio.filetonet.service.LocalContext;
import com.ixdalio.filetonet.service.NetworkManagementService;
import com.ixdalio.filetonet.utils.LogUtil;
import com.ixdalio.filetonet.utils.ResultUpload;
import com.ixdalio.filetonet.view.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.network.ConnectivityReceiver;

public class UploadService extends Service  {

	private FileManagementService fileManagementService;

	private NetworkManagementService networkManagementService;

	private NotificationManager mNotificationManager;

	/**
	 * Single-thread executor, so uploads are serialized: a queued file waits until the previous
	 * Uploader has sent all of its parts and returned.
	 */
	private ExecutorService starterExecutor;

	private LocalContext lContext;

	/**
	 * Constructed with networkManagementService, the same object Uploader asks about network
	 * availability; it is registered in onCreate and unregistered in onDestroy.
	 */
	private ConnectivityReceiver networkConnectivityReceiver;

	/**
	 * A fixed id, so every progress update replaces the single upload notification, and cancel
	 * removes it.
	 */
	private static final int UPLOAD_NOTIFICATION = 100;

    /**
     * Created on the thread that constructs the service, so posted runnables run there; the retry
     * timer threads use it to show the toast instead of showing it themselves.
     */
    private Handler mHandler = new Handler();

    private Runnable networkNotAvailableRunner = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), R.string.network_is_not_available_retry, Toast.LENGTH_LONG)
                    .show();
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Обработка получения запроса на начало загрузки файла
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		printDebug("Start service");
		int result;
		// A null intent comes from a system restart with nothing to redeliver; nothing is queued,
		// and START_STICKY asks for another restart later.
		if (intent == null) {
			result = START_STICKY;
		} else {

			// Redelivery is requested so the same file extra comes back if the process dies before
			// this start finishes; the file travels as a parcelable under EXTRA_SUBJECT.
			result = START_REDELIVER_INTENT;
			StoredFile upFile = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
			if (upFile != null) {
				Uploader uploader = new Uploader(upFile);
				starterExecutor.execute(uploader);
			}
			// A full scan is queued after every real start, even one without a file, so unfinished
			// stored files are picked up again.
			starterExecutor.execute(new AutoUploader());
		}
		return result;
	}

	/**
	 * Получение интента для отправки широковещательного сообщения
	 */
	private Intent getClientBroadcastIntent() {
		// Every client message uses this one action; the "action" extra names the event, and
		// EXTRA_SUBJECT holds the file, except for progress_upload, which puts the percentage
		// there and the file under secondary_object.
		return new Intent("FileToNet_upload_client");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		fileManagementService = FileManagementService.getFileManagementService(getApplicationContext());
		networkManagementService = NetworkManagementService.getNetworkManagementService();
		lContext = LocalContext.getInstance(getApplicationContext());
		starterExecutor = Executors.newSingleThreadExecutor();
		networkConnectivityReceiver=new ConnectivityReceiver(networkManagementService);
		// Cleared here and set only in onDestroy; it is read from executor and timer threads,
		// hence volatile.
		needStopFlag = false;
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectivityReceiver, intentFilter);
		makeNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(networkConnectivityReceiver);
		// shutdownNow drops the queued uploaders; pending retry timers later find the executor
		// shut down and queue nothing.
		starterExecutor.shutdownNow();
		autoUploaderTimer.cancel();
		// Checked at the top of each part iteration and before each progress notification, so a
		// running upload stops at the next part and does not bring the notification back after the
		// cancel below.
		needStopFlag = true;
		mNotificationManager.cancel(UPLOAD_NOTIFICATION);
	}

	private void makeNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void printDebug(Object message) {
		LogUtil.logDebug(message, this);
	}

	private void sendFatalError(StoredFile file, String fileName) {
		Intent intent = getClientBroadcastIntent();
		intent.putExtra("action", "fatal_error_upload");
		intent.putExtra(Intent.EXTRA_SUBJECT, file);
		sendBroadcast(intent);
	}

	private void sendFinishUpload(StoredFile file, String fileName) {
		Intent intent = getClientBroadcastIntent();
		intent.putExtra("action", "finish_upload");
		intent.putExtra(Intent.EXTRA_SUBJECT, file);
		sendBroadcast(intent);
		// Only the finish event removes the notification; repeat and fatal errors leave the last
		// progress shown.
		mNotificationManager.cancel(UPLOAD_NOTIFICATION);
	}

	private void sendProgressUpload(Double progress, StoredFile file, String fileName) {
		Intent intent = getClientBroadcastIntent();
		intent.putExtra("action", "progress_upload");
		intent.putExtra(Intent.EXTRA_SUBJECT, progress);
		intent.putExtra("secondary_object", file);
		sendBroadcast(intent);
		if(!needStopFlag){
			// intValue truncates, so 99.7 percent shows as 99.
			uploadNotify(fileName, progress.intValue());
		}
	}

	private void sendRepeatError(StoredFile file, String fileName) {
		Intent intent = getClientBroadcastIntent();
		intent.putExtra("action", "repeat_error_upload");
		intent.putExtra(Intent.EXTRA_SUBJECT, file);
		sendBroadcast(intent);
	}

	private void sendStartUpload(StoredFile file, String fileName) {
		Intent intent = getClientBroadcastIntent();
		intent.putExtra("action", "start_upload");
		intent.putExtra(Intent.EXTRA_SUBJECT, file);
		sendBroadcast(intent);
		uploadNotify(fileName, 0);
	}

	private void sendWaitingUpload(StoredFile file, String fileName) {
		Intent intent = getClientBroadcastIntent();
		intent.putExtra("action", "waiting_upload");
		intent.putExtra(Intent.EXTRA_SUBJECT, file);
		sendBroadcast(intent);
	}

	private void uploadNotify(String fileName, int percent) {
		// fileName is set only once the stored file has been found, so earlier events never touch
		// the notification.
		if (!StringUtils.isEmpty(fileName)) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.upload_file_title)).setContentText(fileName);
			// Set the progress indicator
			mBuilder.setProgress(100, percent, false);

			Intent resultIntent = new Intent(this, MainActivity.class);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
			// tap always opens MainActivity with the newest intent.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			// Sets an ID for the notification, so it can be updated
			mNotificationManager.notify(UPLOAD_NOTIFICATION, mBuilder.build());
		}
	}
	
	/**
	 * Replaced by each AutoUploader run; the old timer is cancelled first, so at most one
	 * scheduled scan is pending.
	 */
	private Timer autoUploaderTimer = new Timer();
	private volatile boolean needStopFlag;

	private class AutoUploader implements Runnable {

		@Override
		public void run() {
			printDebug("check not sended files");
			List<StoredFile> files = fileManagementService.getFilesForUpload(null);
			// Each file gets its own Uploader behind the current task. A file that is already
			// queued may be queued again; the extra Uploader then re-reads the record and finds it
			// uploaded or resumes from the stored offset.
			for(StoredFile storedFile : files){
				Uploader uploader = new Uploader(storedFile);
				starterExecutor.execute(uploader);
			}
			// This also cancels the timer whose thread may be running this scan; cancelling from
			// inside its own task lets the current run finish.
			autoUploaderTimer.purge();
			autoUploaderTimer.cancel();
			// Once the service is destroyed, the chain ends here instead of scheduling another
			// scan.
			if (starterExecutor.isShutdown()) {
				return;
			}
			autoUploaderTimer = new Timer();
			autoUploaderTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					new AutoUploader().run();
				}
			}, 600000);
		}

	}

	
	private class Uploader implements Runnable {

		private StoredFile file;

		private String fileName;

		/**
		 * Only the id of the passed file is used, because run replaces it with the current stored
		 * copy.
		 */
		public Uploader(StoredFile file) {
			this.file = file;
		}

		@Override
		public void run() {
			// Result for onPostExecute: 1 means finished or nothing to do, 0 means retry in 1
			// second, -1 means report a repeat error and retry in 5 seconds, and -2 means a fatal
			// error with no retry.
			Integer proccessResult;
			// Проверка доступности сети
			if (networkManagementService.isNetworkAvailable() == null || networkManagementService.isNetworkAvailable()) {

				// Получение объекта из хранилища
				file = fileManagementService.getFileById(file.getId());
				// A missing record and an already uploaded file both count as success, so the
				// client gets finish_upload either way.
				if (file == null || file.getStatus().equals(UploadStatus.UPLOADED)) {
					// Файла нет или он уже загружен
					proccessResult = 1;
				} else {
					printDebug("start upload file "+file.getUri().toString());
					// A file in repeat-error state is cancelled after more than 9 failed parts or
					// once its session expiry has passed; for example, a count of 10 cancels,
					// while 9 with time left retries.
					if (file.getStatus().equals(UploadStatus.ERROR_REPEATE)&&(file.getCountReps() > 9||file.getExpiryDate().getTime()<(new Date().getTime()))) {
						// Слишком много повторов
						file.setStatus(UploadStatus.ERROR_CANCELED);
						fileManagementService.merge(file);
						proccessResult = -2;
					} else if (file.getStatus().equals(UploadStatus.UPLOADING)&&file.getExpiryDate().getTime()<(new Date().getTime())) {
						// Время для загрузки истекло
						file.setStatus(UploadStatus.ERROR_CANCELED);
						fileManagementService.merge(file);
						proccessResult = -2;
					} else {
						if (file.getFile() == null) {
							// Нет файла для загрузки
							proccessResult = -2;
						} else {
							// From here on, fileName is set and notifications can show it.
							long fileSize = file.getFile().length();
							fileName = file.getFile().getName();
							// If the recorded offset has reached the file size but the file was
							// never marked uploaded, all session data is cleared and the upload
							// restarts from byte 0 with a new session. This also covers a file
							// that has shrunk below the offset.
							if (file.getUploadedSize() >= fileSize) {
								// Отправили весь файл, но не закрыли сессию(снова загружаем с 0)
								file.setCountReps(0);
								file.setEndDate(null);
								file.setExpiryDate(null);
								file.setLink(null);
								file.setPartSize(0);
								file.setSecretKey(null);
								file.setServerUrl(null);
								file.setSessionId(null);
								file.setStatus(UploadStatus.NOT_UPLOADED);
								file.setUploadedSize(0);
								file=fileManagementService.merge(file);
							}
							Session session;
							// Only NOT_UPLOADED files request a new session; UPLOADING and
							// ERROR_REPEATE files resume with the stored server, session id, part
							// size and expiry.
							if (file.getStatus().equals(UploadStatus.NOT_UPLOADED)) {
								// Получим доступный сервер для загрузки
								try {
									// The session values are set only on the in-memory record
									// here; they reach storage at the merge after the first part
									// attempt.
									session = networkManagementService.getServerForUpload(fileSize);
									file.setServerUrl(session.getServer());
									file.setSessionId(session.getSessionId());
									file.setExpiryDate(session.getExepiryDate());
									file.setPartSize(session.getPartSize());
								} catch (RepeatUploadNetworkException e) {
									e.printStackTrace();
									// Failing to get a server is handled like having no network:
									// the file is retried in 1 second and the toast is shown.
									onPostExecute(0);
									return;
								}
							}else{
								session=new Session( file.getServerUrl(), file.getSessionId(),file.getPartSize(),file.getExpiryDate());
							}
							// Переведем в статус загрузка и оповестим о начале
							// загрузки
							file.setStatus(UploadStatus.UPLOADING);
							// The UPLOADING status goes out in this broadcast before it is
							// persisted, which happens after the first part.
							sendStartUpload(file, fileName);
							Integer uploadedBytes;
							ResultUpload resultUpload = null;
							// Приступим к загрузке файла
							byte[] content = null;
							// Each pass first checks for completion, a stop request and deletion,
							// then sends one part; the loop ends only by return.
							while (true) {
								// Status 1 in the last server response means the whole file was
								// accepted; the link, key and server from that response replace
								// the stored ones.
								if ((resultUpload != null && resultUpload.getStatus() == 1)) {
									// Успешно завершили, переведем статус в
									// завершено,
									// обновим данные о загрузеном файле
									file.setEndDate(new Date());
									file.setLink(resultUpload.getLink());
									file.setSecretKey(resultUpload.getKey());
									file.setServerUrl(resultUpload.getServer());
									file.setStatus(UploadStatus.UPLOADED);
									fileManagementService.merge(file);
									onPostExecute(1);
									return;
								}
								if(needStopFlag){
									onPostExecute(-1);
									return;
								}
								// A record deleted from storage during the upload ends the loop
								// and is reported as finished, not as an error.
								if (fileManagementService.getFileById(file.getId()) == null) {
									onPostExecute(1);
									return;
								}
								// The bytes left, capped at the session part size. For example,
								// with a 2500-byte file, 2000 sent and a part size of 1000, this
								// part is 500 bytes; with 0 sent, it is 1000.
								uploadedBytes = Long.valueOf(fileSize - file.getUploadedSize()).intValue();
								if (uploadedBytes > session.getPartSize()) {
									uploadedBytes = session.getPartSize();
								}
								content = new byte[uploadedBytes];
								// Чтение части файла
								try {
									// The file is reopened and skipped to the stored offset for
									// every part, so the offset in the record is the only resume
									// position.
									FileInputStream reader = new FileInputStream(file.getFile());
									reader.skip(file.getUploadedSize());
									reader.read(content);
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
									// Файл не читается, ошибка
									file.setEndDate(new Date());
									file.setStatus(UploadStatus.ERROR_CANCELED);
									fileManagementService.merge(file);
									// Ошибка отправим широковещательное сообщение
									onPostExecute(-2);
									return;
								}
								// An inclusive "first-last/total" range; for offset 1000 and 500
								// bytes of a 1500-byte file, it is "1000-1499/1500".
								StringBuilder bytesCount = new StringBuilder();
								bytesCount.append(file.getUploadedSize());
								bytesCount.append("-");
								bytesCount.append(file.getUploadedSize() + uploadedBytes - 1);
								bytesCount.append("/");
								bytesCount.append(fileSize);
								// Загрузка файла
								try {
									resultUpload = networkManagementService.uploadFile(session.getServer(), lContext.getUserId(), session.getSessionId(), file.getFile()
											.getName(), bytesCount.toString(), content);
									// The offset advances only after uploadFile returns normally,
									// so a failed part is resent from the same offset on retry.
									Integer uploaded = file.getUploadedSize() + uploadedBytes;
									file.setUploadedSize(uploaded);
									file.setStatus(UploadStatus.UPLOADING);
									// Percent sent is uploaded / (size / 100); for example, 750 of
									// 3000 bytes gives 25.0.
									Double progress = ((double)uploaded / ((double)fileSize/100.0));
									sendProgressUpload(progress, file, fileName);
									fileManagementService.merge(file);
									printDebug("upload "+uploaded+" "+bytesCount.toString());
								} catch (RepeatUploadNetworkException e) {
									// Повтор ошибка, произойдет повторный запуск
									// процесса загрузки
									e.printStackTrace();
									// Each failed part raises countReps; the retry 5 seconds later
									// sees ERROR_REPEATE and cancels the file once the count
									// exceeds 9.
									file.setCountReps(file.getCountReps() + 1);
									file.setStatus(UploadStatus.ERROR_REPEATE);
									fileManagementService.merge(file);
									onPostExecute(-1);
									return;
								} catch (RepeatGetSessionException e) {
									// A session error is neither counted nor stored as an error;
									// the file is retried in 1 second with its stored status
									// unchanged.
									e.printStackTrace();
									onPostExecute(0);
									return;
								}
							}
						}
					}
				}
			} else {
				// Сети пока нет
				proccessResult = 0;
			}
			onPostExecute(proccessResult);
		}

		/**
		 * Runs on the Uploader's thread. A retry never loops in place: it queues a new Uploader
		 * for the same file on the executor, which re-reads the record.
		 */
		private void onPostExecute(Integer result) {
			switch (result) {
			case 1: {
				// Успешно завершился процесс загрузки
				// Рапортуем об успешном окончании загрузки
				sendFinishUpload(file, fileName);
				break;
			}
			case 0: {
				// Ошибка при получении сервера на вход
				final Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						retryTimer.cancel();
                        // The toast is posted for every result of 0, including a failed server
                        // request, not only when the network is down.
                        mHandler.post(networkNotAvailableRunner);
						// A retry that fires after onDestroy finds the executor shut down and is
						// dropped, which ends the retry chain; each timer is one-shot and cancels
						// itself.
						if(!starterExecutor.isShutdown()){
							starterExecutor.execute(new Uploader(file));
						}

					}
				}, 1 * 1000);
				break;
			}
			case -1: {
				// Произошла ошибка повтор
				// Ошибка во время отправки файла
				sendRepeatError(file, fileName);
				final Timer repeatTimer = new Timer();
				repeatTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						repeatTimer.cancel();
						if(!starterExecutor.isShutdown()){
							starterExecutor.execute(new Uploader(file));
						}

					}
				}, 5 * 1000);
				break;
			}
			case -2: {
				// Произошла фатальная ошибка
				// Ошибка во время отправки файла
				sendFatalError(file, fileName);
				break;
			}
			}
		}
	}
}
