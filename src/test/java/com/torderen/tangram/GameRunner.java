package com.torderen.tangram;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's runner (not a test): starts the game on a 480x720 screen and plays the
 * steps of -Dsteps, separated by ";": "tap X Y", "drag X1 Y1 X2 Y2", "back", "wait MS" and
 * "press LABEL" (a button of the dialog shown). After the start and after each step it writes
 * the screen to target/screens/NN.png and prints the dialog, toast and opened page. A wait lets
 * as much real time pass as game time, as on a device, for the game's wall-clock timings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {

  @Test
  public void run() throws IOException, InterruptedException {
    GameDriver game = new GameDriver();
    File dir = new File("target/screens");
    dir.mkdirs();
    // An unset property gives [""], which the "" case skips, so only the start is reported.
    String[] steps = System.getProperty("steps", "").split(";");
    report(game, dir, 0, "start");
    int n = 1;
    for(String step : steps) {
      // The limit of 2 splits off the verb and keeps the rest whole, so a press label can contain
      // spaces.
      String[] a = step.trim().split("\\s+", 2);
      String[] v = a.length > 1 ? a[1].split("\\s+") : new String[0];
      switch(a[0]) {
        // An empty step is not reported, so the file numbers stay consecutive.
        case "": continue;
        case "tap": game.tap(f(v[0]), f(v[1])); break;
        case "drag": game.drag(f(v[0]), f(v[1]), f(v[2]), f(v[3])); break;
        case "back": game.back(); break;
        case "wait": wait(game, Long.parseLong(v[0])); break;
        case "press": press(a[1]); game.idle(600); break;
        default: throw new IllegalArgumentException("unknown step: " + step);
      }
      report(game, dir, n++, step.trim());
    }
  }

  private static void wait(GameDriver game, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    game.idle(millis);
    // This sleeps only for the real time idling has not used up. The max(0) covers idling that
    // took longer.
    Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
  }

  private static float f(String s) { return Float.parseFloat(s); }

  private static void press(String label) {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    for(int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
      Button b = dialog.getButton(which);
      // contentEquals compares the String with the button's CharSequence text.
      if(b != null && label.contentEquals(b.getText())) {
        b.performClick();
        return;
      }
    }
    throw new IllegalArgumentException("no button " + label);
  }

  /** Writes the game frame with the overlay views drawn on it, and prints what else shows. */
  private static void report(GameDriver game, File dir, int n, String step) throws IOException {
    Bitmap frame = game.frame();
    // Two digits keep the files in step order up to 99.
    File file = new File(dir, String.format("%02d.png", n));
    try(FileOutputStream out = new FileOutputStream(file)) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("[" + n + "] " + step + " -> " + file + ", screen " + game.activity.getCurrentScreen().getScreenName());
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    if(dialog != null && dialog.isShowing())
      System.out.println("    dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    if(ShadowToast.getLatestToast() != null)
      System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
    // The reset makes each toast print only once, after the step that showed it.
    ShadowToast.reset();
    // getNextStartedActivity takes the intent off the list, so each opened page prints once.
    Intent opened = shadowOf(game.activity).getNextStartedActivity();
    if(opened != null)
      System.out.println("    opened: " + opened.getAction() + " " + opened.getData());
  }
}
