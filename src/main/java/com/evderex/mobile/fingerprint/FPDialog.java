package com.evderex.mobile.fingerprint;

import android.app.FragmentManager;
import android.os.CancellationSignal;

/**
 * The dialog that asks for a fingerprint and shows how the authentication goes.
 */
public interface FPDialog {

  void setCancelSignal(CancellationSignal cancelSignal);

  void onAuthError(CharSequence error);

  void onShowError(CharSequence error);

  void onAuthSuccessful();

  void show(FragmentManager manager, String tag);
}
