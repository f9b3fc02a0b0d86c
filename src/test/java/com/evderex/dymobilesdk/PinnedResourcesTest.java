package com.evderex.dymobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedResourcesTest {
  @Test
  public void fingerprintDialogInflatesAtItsPinnedIds() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("layout/fingerprint_dialog_container",
        context.getResources().getResourceName(R.layout.fingerprint_dialog_container).split(":")[1]);
    View root = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog_container, null, false);
    assertTrue(root.findViewById(R.id.cancel_button) instanceof Button);
    assertTrue(root.findViewById(R.id.fingerprint_status) instanceof TextView);
    assertTrue(root.findViewById(R.id.fingerprint_icon) instanceof ImageView);
    assertTrue(root.findViewById(R.id.fingerprint_container) != null);
    assertEquals(context.getColor(R.color.hint_color),
        ((TextView) root.findViewById(R.id.fingerprint_status)).getCurrentTextColor());
    ((ImageView) root.findViewById(R.id.fingerprint_icon)).setImageResource(R.drawable.ic_fingerprint_error);
  }
}
