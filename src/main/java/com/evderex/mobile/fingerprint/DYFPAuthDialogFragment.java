package com.evderex.mobile.fingerprint;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderex.dymobilesdk.R;
import com.evderex.mobile.utils.DYLog;

/**
 * A dialog shown while the user authenticates with a fingerprint.
 */
public class DYFPAuthDialogFragment extends DialogFragment implements FPDialog
{
  private static final String TAG = "com.evderex.mobile.fingerprint.DYFPAuthDialogFragment";

  private CancellationSignal cancelSignal;

  private Button cancelButton;
  private View fingerprintContainer;

  private ImageView iconView;
  private TextView statusText;

  /**
   * Set when an auth error arrives before the views exist. onCreateView then shows the locked
   * message instead of the normal layout.
   */
  private boolean pendingLockedError = false;

  /**
   * Dismisses the dialog after the given delay.
   * @param duration delay in milliseconds
   */
  public void closeWithDelay(long duration) {
    // Posts on statusText, so the views must already exist. Otherwise the call throws, which
    // onAuthError catches.
    DYLog.d(TAG, "dismiss called");
    statusText.postDelayed(new Runnable() {
      @Override
      public void run() {
        DYLog.d(TAG, "dismissing");
        DYFPAuthDialogFragment.this.dismissAllowingStateLoss();
        DYLog.d(TAG, "dismissed");
      }
    }, duration);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }

  @Override
  public void onAuthError(CharSequence err)
  {
    try {
      this.iconView.setImageResource(R.drawable.ic_fingerprint_error);
      statusText.setText(err);
      //noinspection deprecation
      statusText.setTextColor(statusText.getResources().getColor(R.color.warning_color, null));
      // Drops any pending hint reset so it cannot overwrite the error text before the dialog
      // closes.
      statusText.removeCallbacks(resetHintRunnable);
      closeWithDelay(1600);
    }
    catch(NullPointerException e) {
      // Fixes errors which occur if we try to change the UI before the ui is fully initialized
      DYLog.d(TAG, "tried to modify dialog components before it was loaded");
      // Remember the error so onCreateView can show it once the views are created.
      pendingLockedError = true;
      cancelSignal.cancel();
      dismissAllowingStateLoss();
    }
    catch(IllegalStateException e) {
      DYLog.e(TAG, "activity went to background", e);
      cancelSignal.cancel();
      dismissAllowingStateLoss();
    }
  }

  @Override
  public void onAuthSuccessful()
  {
    // Unlike the error paths, this has no catch. The views must already exist.
    iconView.setImageResource(R.drawable.ic_fingerprint_success);
    //noinspection deprecation
    statusText.setTextColor(statusText.getResources().getColor(R.color.success_color, null));
    statusText.setText("Fingerprint recognized");
    iconView.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        DYFPAuthDialogFragment.this.dismissAllowingStateLoss();
      }
    }, 1300);
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    cancelSignal.cancel();
    dismissAllowingStateLoss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A retained fragment keeps cancelSignal and pendingLockedError across configuration changes.
    setRetainInstance(true);
    setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    getDialog().setTitle("Sign in");
    View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

    cancelButton = v.findViewById(R.id.cancel_button);
    statusText = v.findViewById(R.id.fingerprint_status);
    iconView = v.findViewById(R.id.fingerprint_icon);

    if(pendingLockedError) {
      pendingLockedError = false;
      // Views are assigned above, so this call can update them. It returns before the cancel
      // button is wired, and the dialog closes after 1600 ms.
      onAuthError("fingerprint sensor locked. wait 30 seconds");
      return v;
    }

    fingerprintContainer = v.findViewById(R.id.fingerprint_container);

    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        DYFPAuthDialogFragment.this.dismiss();
      }
    });

    cancelButton.setText("Cancel");
    fingerprintContainer.setVisibility(View.VISIBLE);

    return v;
  }

  @Override
  public void onDestroyView()
  {
    // A retained dialog's view is torn down on rotation. Its dismiss must then not reach onDismiss,
    // which would stop the sensor and remove this fragment.
    if(getDialog() != null) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy()
  {
    // The fragment goes for good (a retained one is not destroyed on rotation), so the sensor stops.
    cancelSignal.cancel();
    super.onDestroy();
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
    // Stops the sensor whenever the dialog is dismissed, but not when its view is torn down. This
    // requires setCancelSignal to have been called before show.
    cancelSignal.cancel();
    dismissAllowingStateLoss();
    dialogInterface.dismiss();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onShowError(CharSequence err)
  {
    try {
      iconView.setImageResource(R.drawable.ic_fingerprint_error);
      statusText.setText(err);
      //noinspection deprecation
      statusText.setTextColor(statusText.getResources().getColor(R.color.warning_color, null));
      statusText.removeCallbacks(resetHintRunnable);
      // Restores the "Touch sensor" hint 1600 ms after a non-fatal message.
      statusText.postDelayed(resetHintRunnable, 1600);
    }
    catch(NullPointerException e) {
      // A non-fatal message that arrives before the views are created is not shown.
      DYLog.d(TAG, "tried to modify dialog components before it was loaded");
    }
    catch(IllegalStateException e) {
      DYLog.e(TAG, "activity went to background", e);
      cancelSignal.cancel();
      dismissAllowingStateLoss();
    }
  }

  @Override
  public void setCancelSignal(CancellationSignal cancelSignal)
  {
    // Must be set before the dialog is shown. Every cancel path dereferences this field.
    this.cancelSignal = cancelSignal;
  }

  /**
   * Resets the hint text and icon. Shared by onShowError so a newer message can cancel an earlier
   * scheduled reset.
   */
  private Runnable resetHintRunnable = new Runnable() {
    @Override
    public void run()
    {
      try {
        //noinspection deprecation
        statusText.setTextColor(getResources().getColor(
                R.color.hint_color, null));
        statusText.setText("Touch sensor");
        iconView.setImageResource(R.drawable.ic_fp_40px);
      }
      catch(IllegalStateException e) {
        DYLog.e(TAG, "activity went to background", e);
        cancelSignal.cancel();
        dismissAllowingStateLoss();
      }
    }
  };
}
