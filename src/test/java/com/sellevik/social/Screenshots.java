/*
 * Renders a window's decor view into an ARGB_8888 bitmap the size of its laid-out bounds. write
 * saves any bitmap as PNG, creating the parent folders first.
 */
package com.sellevik.social;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws an activity's window into a Bitmap and writes it as PNG (real pixels need @GraphicsMode(NATIVE)). */
public final class Screenshots {
  private Screenshots() {}

  public static Bitmap capture(Activity activity) {
    return capture(activity.getWindow().getDecorView());
  }

  public static Bitmap capture(Dialog dialog) {
    return capture(dialog.getWindow().getDecorView());
  }

  private static Bitmap capture(View root) {
    // A zero size means layout has not run. createBitmap would reject a zero dimension, so this
    // fails earlier with a clearer message.
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      throw new IllegalStateException("decor view not laid out yet");
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    return bitmap;
  }

  public static File write(Bitmap bitmap, File file) throws IOException {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
