/*
 * Activity that only shows the activity_account_authenticator layout; it keeps no state and has no
 * logic.
 */
package com.eltavo.freeme.authenticator;

import android.app.Activity;
import android.os.Bundle;

import com.eltavo.freeme.R;

public class AuthenticatorActivity extends Activity {
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_authenticator);
  }
}
