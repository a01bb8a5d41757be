/*
 * Registers this app with the Android account manager as an authenticator that does almost
 * nothing. addAccount logs the call and answers with an empty Bundle. Each of the other six
 * overrides returns null, so no credentials, tokens, features or properties are handled here.
 * AuthenticationService creates one instance and hands its binder to the system.
 */
package com.eltavo.freeme.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class AccountAuthenticator extends AbstractAccountAuthenticator {
  private Context context;

  /**
   * The context is passed to the AbstractAccountAuthenticator constructor and is also kept in the
   * context field.
   */
  public AccountAuthenticator(final Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public final Bundle addAccount(final AccountAuthenticatorResponse response,
      final String accountType, final String authTokenType, final String[] requiredFeatures,
      final Bundle options) throws NetworkErrorException {
    Log.i("Authenticator", "addAccount================");
    // The reply holds no keys, so it names no account and no activity to launch.
    final Bundle reply = new Bundle();
    return reply;
  }

  @Override
  public final Bundle confirmCredentials(final AccountAuthenticatorResponse response,
      final Account account, final Bundle options) throws NetworkErrorException {
    // This override and each one after it return null; none of them reads its response argument.
    return null;
  }

  @Override
  public final Bundle editProperties(final AccountAuthenticatorResponse response,
      final String accountType) {
    return null;
  }

  @Override
  public final Bundle getAuthToken(final AccountAuthenticatorResponse response,
      final Account account, final String authTokenType, final Bundle options)
      throws NetworkErrorException {
    return null;
  }

  @Override
  public final String getAuthTokenLabel(final String authTokenType) {
    return null;
  }

  @Override
  public final Bundle hasFeatures(final AccountAuthenticatorResponse response,
      final Account account, final String[] features) throws NetworkErrorException {
    return null;
  }

  @Override
  public final Bundle updateCredentials(final AccountAuthenticatorResponse response,
      final Account account, final String authTokenType, final Bundle loginOptions)
      throws NetworkErrorException {
    return null;
  }
}
