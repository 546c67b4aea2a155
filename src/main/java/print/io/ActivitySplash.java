/*
 * Runs a splash screen that, for a live configuration, first asks the server for version info and
 * then either shows an upgrade panel or goes on to start the SDK; in staging mode it goes straight
 * to the start. scheduleStart shows the splash image with a fade-in and delays startSdk by the
 * configured timeout. If the activity is paused when that delay ends, the start is deferred
 * through the paused and timeoutElapsed flags until onResume. startSdk hands control to PIO.start
 * and closes the splash only when that call does not throw.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import print.io.beans.response.VersionResponse;

import unnamed.MessageDialog;
import unnamed.DialogUtils;
import unnamed.Logger;
import unnamed.ApiCallback;
import unnamed.ApiRequests;
import unnamed.StringUtils;

@SuppressLint("NewApi")
public class ActivitySplash extends FragmentActivity {

    private ImageView logoView;

    private ImageView splashView;

    private Animation fadeInAnimation;

    private VersionResponse versionResponse;

    /**
     * Set when the delayed start fires while the activity is paused; onResume clears it before
     * starting, so the deferred start runs once.
     */
    private boolean timeoutElapsed;

    /**
     * True from onPause until onResume; the delayed runnable reads it to decide whether to start
     * now or defer.
     */
    private boolean paused;

    private MessageDialog.DialogListener dialogListener;

    /**
     * The timeout is passed to postDelayed, so it is in milliseconds; a value of 0 or less skips
     * the splash image and starts at once.
     */
    private void scheduleStart() {
        int timeout = PIO.getConfig().getSplashScreenTimeout();
        if (timeout > 0) {
            // Clearing first makes the fade replay from the start when this runs again after the
            // user picks "later".
            logoView.clearAnimation();
            logoView.startAnimation(fadeInAnimation);
            splashView.setVisibility(View.VISIBLE);

            // The Handler binds to the calling thread's looper; every caller here runs on the UI
            // thread, so the runnable can touch views.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    if (!paused) {
                        startSdk();
                    } else {
                        timeoutElapsed = true;
                    }

                }
            }, timeout);
        } else {
            startSdk();
        }
    }

    /**
     * finish() follows PIO.start only when start returns; on a PIOException the splash stays open
     * and a toast shows the message.
     */
    private void startSdk() {
        try {
            PIO.start(ActivitySplash.this);
            finish();
        } catch (PIOException e) {
            e.printStackTrace();
            Toast.makeText(ActivitySplash.this, e.getMessage(),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Does nothing until a version response exists; a forced upgrade makes this button exit,
     * otherwise it continues to the normal start.
     */
    public void onClickNo(View v) {
        if (versionResponse != null) {
            if (!versionResponse.isForceUpgrade()) {
                scheduleStart();
            } else {
                finish();
            }
        }
    }

    /**
     * The splash stays open behind the store page, so coming back shows the upgrade panel again;
     * with no activity to handle the URL the exception is only printed.
     */
    public void onClickYes(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PIO.getConfig().getGooglePlayAppUrl()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static config can be null when the process was recreated, so it is reloaded from
        // storage before any getConfig call below.
        PIO.getRestoredPIOConfig(this);

        // Bugsense integration
        if (StringUtils.isNotEmpty(PIO.getConfig().getBugSenseKey())) {
            // The crash-reporting class is found by name and its static method is invoked with a
            // null receiver, so the library stays optional; any lookup or invoke failure is caught
            // and printed and startup goes on.
            try {
                Class<?> bugSenseClass = Class.forName("com.bugsense.trace.BugSenseHandler");
                Method startSessionMethod = null;
                if (bugSenseClass != null) {
                    startSessionMethod = bugSenseClass.getDeclaredMethod("initAndStartSession", Context.class,
                            String.class);
                }

                if (startSessionMethod != null) {
                    startSessionMethod.invoke(null, this, PIO.getConfig().getBugSenseKey());
                } else {
                    Logger.warn(getClass(), "BugSense is not started. Reason: BugSense library v3.5 was not found in "
                            + "the build path.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_intro);

        // For a failed version check: closing the error dialog finishes the splash.
        dialogListener = new MessageDialog.DialogListener() {
            @Override
            public void onDialogClosed(boolean confirmed) {
                finish();
            }
        };

        logoView = (ImageView) findViewById(R.id.imageview_splash_screen_logo);
        splashView = (ImageView) findViewById(R.id.imageview_splash_screen);
        fadeInAnimation = AnimationUtils.loadAnimation(ActivitySplash.this, R.anim.fade_in);
        fadeInAnimation.reset();

        // Only live applications run the version check; others go straight to scheduleStart.
        if (PIO.getConfig().isLiveApplication()) {
            ApiRequests.fetchVersion(new ApiCallback<VersionResponse>() {

                @Override
                public void onResponse(VersionResponse response) {
                    // The response is kept in a field so onClickNo can read the force-upgrade flag
                    // later; the UI work is posted with runOnUiThread because the callback thread
                    // is not guaranteed.
                    versionResponse = response;
                    // compare version
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // The server's version number is compared with the fixed value 121:
                            // 122 shows the upgrade panel and waits for a button, while 121 or
                            // lower proceeds to scheduleStart.
                            if (121 < versionResponse.getNumberOfVersion()) {
                                TextView upgradeTo = (TextView) findViewById(R.id.textview_upgrade_to);
                                upgradeTo.setText(versionResponse.isForceUpgrade() ? getString(
                                        R.string.upgrade_to_force_upgrade, versionResponse.getVersion()) : getString(
                                        R.string.upgrade_to, versionResponse.getVersion()));
                                Button btn = (Button) findViewById(R.id.button_no);
                                btn.setText(versionResponse.isForceUpgrade() ? getString(R.string.exit)
                                        : getString(R.string.later));
                                findViewById(R.id.layout_dialog).setVisibility(View.VISIBLE);
                            } else {
                                scheduleStart();
                            }
                        }
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // Closing this error dialog runs dialogListener, which finishes the
                            // splash.
                            DialogUtils.showErrorDialog(ActivitySplash.this, dialogListener);
                        }
                    });
                }
            });
        } else {
            scheduleStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PIO.getRestoredPIOConfig(this);
        paused = false;
        // Starts here when the delay ended during a pause, for example when the user left the app
        // while the splash was showing.
        if (timeoutElapsed) {
            timeoutElapsed = false;
            startSdk();
        }
    }
}
