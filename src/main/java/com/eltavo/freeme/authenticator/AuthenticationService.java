/*
 * Bound service that builds one AccountAuthenticator in onCreate and gives every binding client
 * that authenticator's binder.
 */
package com.eltavo.freeme.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
  private AccountAuthenticator authenticator;

  @Override
  public void onCreate() {
    super.onCreate();
    authenticator = new AccountAuthenticator(this);
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return authenticator.getIBinder();
  }
}
