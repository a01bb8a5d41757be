/*
 * Passes download status from the pool to whichever client activity is bound, and owns the single
 * DownloadPool that does the work. The service creates it through getInstance, registerClient sets
 * or clears the client Messenger, and sendStatus drops updates while no client is registered.
 */
package com.eltavo.freeme.Download;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class ClientNotifier {
	private Messenger messenger;
	private DownloadService service;

	private static ClientNotifier instance = null;
	private DownloadPool pool;

	/**
	 * The first service passed in wins; later calls return the same instance and pool and ignore
	 * their argument.
	 */
	public static ClientNotifier getInstance(DownloadService service) {
		if (instance == null) {
			instance = new ClientNotifier(service);
		}
		return instance;
	}

	private ClientNotifier(DownloadService service) {
		this.service = service;
		pool = new DownloadPool(this.service, this);
	}

	public void setMessenger(Messenger clientMessenger) {
		messenger = clientMessenger;
	}

	public void addTask(DownloadTask task) {
		pool.addDownloadTask(task);
	}

	public void resumeTasks() {
		pool.resumeDownload();
	}

	public void sendStatus(int msgType, DownloadTask task) {
		if (messenger != null) {
			Message message = new Message();
			message.what = msgType;
			message.obj = task.serialize();
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
