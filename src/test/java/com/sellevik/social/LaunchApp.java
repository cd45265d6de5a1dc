/*
 * One JUnit method drives the launch chain. Each pass builds the activity named by the current
 * intent and lets the main looper run for two seconds. It then saves a screenshot through
 * Screenshots, prints the visible texts with the recursive printTexts, and uses whatever intent
 * that activity started as the next screen.
 */
package com.sellevik.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: "starts the app". Starts the backend stand-in, points the app at it (system property server.url),
 * launches the manifest's MAIN/LAUNCHER activity under Robolectric and follows the screens it opens by itself,
 * printing what each shows and writing target/launch/<Activity>.png. Surefire's default includes skip it; run it
 * with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
  @Test
  public void launch() throws Exception {
    BackendServer server = BackendServer.start();
    // Set before any activity is built, so the app's network code reads the local server's address
    // from its first request.
    System.setProperty("server.url", server.url());
    try {
      Context context = RuntimeEnvironment.getApplication();
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (intent == null) {
        throw new AssertionError("no MAIN/LAUNCHER activity in AndroidManifest.xml");
      }
      // The loop ends when an activity starts nothing or after five screens, which bounds a chain
      // of screens that keep opening one another.
      for (int screen = 0; intent != null && screen < 5; screen++) {
        Class<? extends Activity> activityClass =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Two seconds of simulated time let delayed main-thread posts run before the screen is
        // captured and read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Bitmap bitmap = Screenshots.capture(activity);
        File png = Screenshots.write(bitmap, new File("target/launch/" + activityClass.getSimpleName() + ".png"));
        System.out.println("Screen " + activityClass.getName() + " (" + activity.getTitle() + ")");
        printTexts(activity.getWindow().getDecorView(), "  ");
        // Only the most recently created dialog is checked, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
          System.out.println("  Dialog:");
          printTexts(dialog.getWindow().getDecorView(), "    ");
          File dialogPng = Screenshots.write(Screenshots.capture(dialog),
              new File("target/launch/" + activityClass.getSimpleName() + "-dialog.png"));
          System.out.println("Dialog screenshot: " + dialogPng.getAbsolutePath());
        }
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png.getAbsolutePath());
        // This is null when the screen started no activity, which ends the loop.
        intent = shadowOf(activity).getNextStartedActivity();
      }
    } finally {
      server.stop();
    }
  }

  private static void printTexts(View view, String indent) {
    // Hidden or gone views are skipped together with all their descendants.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        // Children keep the parent's indent, so the output is a flat list of texts in layout
        // order.
        printTexts(group.getChildAt(i), indent);
      }
    }
  }
}
