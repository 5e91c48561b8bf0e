/*
 * Screen-wide helpers. The screen size is recorded and used to derive an ad banner height and a
 * game-area height, and points are mapped from a 480 by 720 layout space to pixels, centered with
 * margins. setScreenSize must run before the mapping methods and initGlLimits, since they read the
 * static sizes it sets. Other methods move work onto the main thread, either at once or after a
 * delay, and a delayed task can be dropped if the screen changed meanwhile. The rest fade overlays
 * and the transition layout, build alert dialogs through GameContext, and merge rapid toasts into
 * one.
 */
package com.torderen.tool;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLES10;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderen.GameContext;
import com.torderen.tangram2.R;

public class ScreenTools {


    /**
     * Starts at 2048 and is raised by initGlLimits to cover the screen size or the GL-reported
     * limit.
     */
    public static int maxTextureSize = 2048;
    /**
     * Set once a GL query returns a non-zero limit; after that initGlLimits returns true at once.
     */
    public static boolean glChecked = false;
    /**
     * Pixel sizes from setScreenSize; they stay zero until it runs.
     */
    public static int screenWidth, screenHeight;
    private static int gameAreaHeight;
    private static int adHeight; // in pixels

    /**
     * Converts the height to dp, picks a banner height for that band, and converts it back to
     * pixels. With scale 2 and height 1280: (1280.5)/2 truncates to 640 dp, which gives 50 dp, so
     * adHeight is 100 and gameAreaHeight is 1180.
     */
    public static void setScreenSize(GameContext gc, int width, int height) {

        // set ad height
        float scale = gc.getScale(false);
        int heightInDp = (int) ((height + 0.5) / scale);
        int adHeightDp;
        if(heightInDp<=400)
            adHeightDp = 32;
        else if (400<heightInDp&&heightInDp<=720)
            adHeightDp = 50;
        else
            adHeightDp = 90;

        adHeight = (int)(adHeightDp * scale);

        // set screen size
        screenWidth = width;
        screenHeight = height;

        // set game area size
        gameAreaHeight = screenHeight - adHeight;
    }

    /**
     * Must run on the main thread. The loop doubles maxTextureSize until it covers both screen
     * sides: 2048 with a 2560-high screen gives 4096. A GL-reported size above 2048 then replaces
     * that value. A failed or zero query leaves glChecked false, so the next call tries again.
     */
    public static boolean initGlLimits() {

        if(glChecked)
            return true;

        assertUiThread();
        while (screenHeight > maxTextureSize ||
                screenWidth > maxTextureSize) {
            maxTextureSize *= 2;
        }

        final int[] array = new int[1];
        // Any exception leaves array[0] at 0, which counts as not checked.
        try {
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE,
                    array, 0);
        } catch (Exception ignored) {
        }

        if (array[0] > 2048) {
            maxTextureSize = array[0];
        }

        if(array[0] != 0)
            glChecked = true;

        return glChecked;
    }

    /**
     * On the main thread the task runs at once, before this returns; from any other thread it is
     * posted and runs later.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(r);
        }
        else {
            r.run();
        }
    }

    /**
     * Captures the screen change count when posting; with checkSequence true, the task is dropped
     * if the count differs when the delay ends. When RatingTools.isHackingDetected() returns true,
     * exceptions from the task propagate; otherwise they are caught and passed to
     * AnalyticsTools.sendException.
     */
    public static void runDelayed(final Runnable task,
                                  int delayMillis,
                                  final boolean checkSequence,
                                  final GameContext gc) {
        Handler h = new Handler(Looper.getMainLooper());
        final int sequence = gc.getScreenChangeCount();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!checkSequence || sequence == gc.getScreenChangeCount()) {
                    if(RatingTools.isHackingDetected())
                        task.run();
                    else
                        try{task.run();}catch (Exception e)
                        {AnalyticsTools.sendException(gc.getActivity(),e,true);}
                }
            }

        }, delayMillis);
    }

    public static void assertUiThread() { // call it to ensure that UI thread is using it.
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
            throw new IllegalStateException("Asserted that I'm on UI thread!");
    }

    /**
     * Does nothing if the activity has no rootLayout. The view is inflated with the root as parent
     * only for its layout params. It is added at index 1, so the root needs at least one child
     * already, and it fades from alpha 0 to 1 over 200 ms.
     */
    public static void showOverlay(Activity activity, int layoutToShowId) {
        RelativeLayout rl = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        if(rl != null)
        {
            LayoutInflater layoutInflater  = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View overlayView = layoutInflater.inflate(layoutToShowId, rl, false);

            overlayView.setAlpha(0);
            rl.addView(overlayView, 1);

            overlayView.animate().alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(200).start();
        }
    }

    /**
     * Missing views are ignored; the parent is cast to ViewGroup.
     */
    public static void removeViewById(Activity activity, int id) {
        View view = activity.findViewById(id);

        if(view != null)
        {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    /**
     * Runs on the main thread. When appearing, the layout is made visible first so the fade from 0
     * to 1 over 150 ms can be seen. When disappearing, it fades from 1 to 0 over 250 ms and is set
     * GONE at the end. The callback is queued 5 ms after the animation ends with checkSequence
     * false, so it runs even if the screen changed.
     */
    public static void fadeScreenLayout(final boolean appear, final GameContext gc, final GameContext.Callback callback) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final LinearLayout layout= (LinearLayout)gc.getActivity().findViewById(R.id.layouForScreenTranformations);


                if(appear)
                    layout.setVisibility(View.VISIBLE);

                ObjectAnimator anim = ObjectAnimator.ofFloat(layout, "alpha",
                        new float[] { appear ? 0 : 1, !appear ? 0 : 1 });

                anim.setDuration(appear ? 150 : 250);

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(!appear)
                            layout.setVisibility(View.GONE);

                        if(callback != null)
                            ScreenTools.runDelayed(callback, 5, false, gc);
                    }
                });
                anim.setInterpolator((appear ?
                        new AccelerateInterpolator() : new DecelerateInterpolator()));
                anim.start();
            }

        });
    }


    /*
     * OBTAINING POINTS AT SCREEN SPACE
     */

    public static enum ScreenType {ADS_SHOWN, ADS_NOT_SHOWN, ADS_NEVER_SHOWN}

    /**
     * Fits a 2:3 area into the screen and returns its top-left margin; ADS_NEVER_SHOWN uses the
     * full height and the other types use gameAreaHeight. Example: 1080 by 1920 with
     * ADS_NEVER_SHOWN, where 1080*1.5 = 1620 is not above 1920, so width limits and yDiff = (1920
     * - 1620)/2 = 150.
     */
    public static Vector2 getScreenOffset(ScreenType screenType) {
        // get game area height
        int h = (screenType == ScreenType.ADS_NEVER_SHOWN) ? screenHeight : gameAreaHeight;

        if (screenWidth*1.5f > h) { // height is our limiting factor
            double xDiff = (screenWidth - h/1.5f)/2;
            // With ADS_NOT_SHOWN, half of adHeight goes above the area, using integer division.
            return new Vector2(xDiff, screenType==ScreenType.ADS_NOT_SHOWN?adHeight/2:0);
        } else { // width is our limiting factor
            // ADS_NOT_SHOWN centers within the full screen height here, not within the game area.
            double yDiff = ((screenType == ScreenType.ADS_NOT_SHOWN ? screenHeight : h) - screenWidth*1.5f)/2;
            return new Vector2(0,yDiff);
        }
    }

    /**
     * Pixels per layout unit: the height over 720 or the width over 480, whichever side limits. In
     * the 1080 by 1920 case this is 1080/480 = 2.25.
     */
    public static float getScreenScale(ScreenType screenType) {
        // get game area height
        int h = (screenType == ScreenType.ADS_NEVER_SHOWN) ? screenHeight : gameAreaHeight;

        if (screenWidth*1.5f > h) { // height is our limiting factor
            return h/720.0f;
        } else { // width is our limiting factor
            return screenWidth/480.0f;
        }
    }

    /**
     * Scales, then offsets: with scale 2.25 and offset (0, 150), the layout point (100, 100) maps
     * to (225, 375).
     */
    public static Vector2 toScreenPoint(float x, float y, ScreenType screenType) {
        Vector2 offset = getScreenOffset(screenType);
        float scale = getScreenScale(screenType);

        return new Vector2(x * scale + offset.x,
                            offset.y + scale * y);
    }

    /**
     * Uses ADS_NEVER_SHOWN, so the full screen height.
     */
    public static Vector2 toScreenPoint(Vector2 pos) {
        return toScreenPoint(pos.x, pos.y, ScreenType.ADS_NEVER_SHOWN);
    }

    public static int getAdHeight() {
        return adHeight;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. message2 must
     * be non-null; an empty message2 hides the second text view.
     */
    public static void showScrollDialog(final GameContext gc, final String title, final String message1, final String message2,
                                        final boolean htmlFormat, final DialogInterface.OnClickListener listener,
                                        final String positiveText, final String negativeText) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(gc.getActivity());
                builder.setTitle(title);
                builder.setPositiveButton(positiveText, listener);
                builder.setNegativeButton(negativeText, listener);
                View v = gc.getActivity().getLayoutInflater().inflate(R.layout.map_scroll_dialog, null);
                builder.setView(v);

                AlertDialog dialog = builder.create();

                // The text views are looked up only after showDialog, since the dialog's views
                // exist only once it is shown.
                gc.showDialog(dialog);

                TextView tv1 = (TextView)dialog.findViewById(R.id.scrollDialogTextView1);
                TextView tv2 = (TextView)dialog.findViewById(R.id.scrollDialogTextView2);


                if(htmlFormat)
                {
                    tv1.setText(Html.fromHtml(message1));
                    if(message2.length() > 0)
                        tv2.setText(Html.fromHtml(message2));
                    else
                        tv2.setVisibility(View.GONE);
                }
                else
                {
                    tv1.setText(message1);
                    if(message2.length() > 0)
                        tv2.setText(Html.fromHtml(message2));
                    else
                        tv2.setVisibility(View.GONE);
                }

                try
                {
                    // Centers the title through the platform's alertTitle view when it is found;
                    // any exception here is swallowed and the dialog stays shown.
                    int titleId = gc.getActivity().getResources().getIdentifier("alertTitle", "id", "android");
                    TextView titleView = (TextView) dialog.findViewById(titleId);
                    if (titleView != null) {
                        titleView.setGravity(Gravity.CENTER);
                    }
                }
                catch(Exception e)
                {

                }
            }

        });
    }


    /**
     * Shows a single OK button.
     */
    @Deprecated
    public static void showDialog(final GameContext gc, final String title, final String message,
                                  final boolean htmlFormat, final DialogInterface.OnClickListener listener) {
        ScreenTools.showDialog(gc, title, message, htmlFormat, listener, "OK");
    }

    /**
     * Passes no neutral text, so only Yes and No buttons appear.
     */
    @Deprecated
    public static void showYesNoDialog(final GameContext gc, final String title, final String message,
                                       final boolean htmlFormat, final DialogInterface.OnClickListener listenerYes,
                                       final DialogInterface.OnClickListener listenerNo) {


        ScreenTools.showThreeButtonDialog(gc, title, message, htmlFormat, "Yes", listenerYes, "No", listenerNo, null, null);

    }



    /**
     * Time the current toast was made. This field and currentToast are shared by every showToast
     * call and touched only inside main-thread runnables.
     */
    private static long lastToastTime;
    private static Toast currentToast = null;

    /**
     * Shows a single positive button; the message is parsed as HTML when htmlFormat is true.
     */
    public static void showDialog(final GameContext gc, final String title, final String message,
                                  final boolean htmlFormat, final DialogInterface.OnClickListener listener, final String positiveText) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(gc.getActivity());
                builder.setTitle(title);
                if(htmlFormat)
                    builder.setMessage(Html.fromHtml(message));
                else
                    builder.setMessage(message);
                builder.setPositiveButton(positiveText, listener);
                AlertDialog dialog = builder.create();

                gc.showDialog(dialog);

                try
                {
                    int titleId = gc.getActivity().getResources().getIdentifier("alertTitle", "id", "android");
                    TextView titleView = (TextView) dialog.findViewById(titleId);
                    if (titleView != null) {
                        titleView.setGravity(Gravity.CENTER);
                    }
                }
                catch(Exception e)
                {

                }
            }

        });
    }

    /**
     * The neutral button is added only when neutralText is non-null; the positive and negative
     * buttons are always set.
     */
    public static void showThreeButtonDialog(final GameContext gc, final String title, final String message,
                                             final boolean htmlFormat, final String positiveText,
                                             final DialogInterface.OnClickListener listenerYes, final String negativeText,
                                             final DialogInterface.OnClickListener listenerNo, final String neutralText,
                                             final DialogInterface.OnClickListener listenerNeutral) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(gc.getActivity());
                builder.setTitle(title);
                if(htmlFormat)
                    builder.setMessage(Html.fromHtml(message));
                else
                    builder.setMessage(message);
                builder.setPositiveButton(positiveText, listenerYes);

                builder.setNegativeButton(negativeText, listenerNo);

                if(neutralText != null)
                {
                    builder.setNeutralButton(neutralText, listenerNeutral);
                }

                AlertDialog dialog = builder.create();

                gc.showDialog(dialog);

                try
                {
                    int titleId = gc.getActivity().getResources().getIdentifier("alertTitle", "id", "android");
                    TextView titleView = (TextView) dialog.findViewById(titleId);
                    if (titleView != null) {
                        titleView.setGravity(Gravity.CENTER);
                    }

                }
                catch(Exception e)
                {

                }
            }

        });
    }

    public static void showToast(final Activity activity, final CharSequence text) {
        showToast(activity, text, false);
    }

    public static void showToast(final Activity activity, final CharSequence text, final boolean shortForm) {
        // Toast.makeText reads the duration as LENGTH_LONG (1) or, for any other value, short, so
        // 1 and 1500 are not milliseconds there.
        final int duration = shortForm ? 1500 : 1;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                long now = System.currentTimeMillis();
                if (currentToast != null) {
                    // If lastToastTime plus the toast's duration minus 1 is not before now, the
                    // same toast gets the new text and is shown again; otherwise a new toast
                    // replaces it. Example: a short toast made at 1000 and a short call at 2000
                    // gives 1000+1500-1 = 2499 ≥ 2000, so the duration becomes 1000+1500 = 2500.
                    if (lastToastTime + currentToast.getDuration() - 1 >= now) {
                        currentToast.setDuration((int)(now - lastToastTime + duration));
                        currentToast.setText(text);
                        currentToast.show();
                    } else {
                        currentToast = Toast.makeText(activity, text, duration);
                        lastToastTime = now;
                        currentToast.show();
                    }
                } else {
                    currentToast = Toast.makeText(activity, text, duration);
                    lastToastTime = now;
                    currentToast.show();
                }
            }
        });
    }


}
