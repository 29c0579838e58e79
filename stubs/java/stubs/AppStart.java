package stubs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.elraria.panhui.productcatalog.MainActivity;
import com.elraria.panhui.productcatalog.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on a host without Android: Robolectric stands in for the device. It does what
 * Android does and Robolectric leaves out (installing the manifest's content providers at start;
 * URLConnection.getContent() handing images over as a stream, not as the JDK's AWT image source),
 * opens MainActivity as the launcher would, waits for the catalog database to arrive from the
 * shop's server (stubs/serve.sh), brings the app back to the front and prints the main screen.
 * Run: bash stubs/serve.sh mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Installs the manifest's content providers and opens MainActivity, as Android does at start. */
    public static ActivityController<MainActivity> launch() {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elraria.panhui.productcatalog.androidx-startup");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the app and returns once its catalog database has arrived and the grid shows it. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> app = launch();
        File db = new File(app.get().getExternalFilesDir("Download"), "catalog.db");
        idleUntil(() -> db.length() > 0 && !PreferenceManager.getDefaultSharedPreferences(app.get()).getString("preferenceLastDbUpdateDate", "").isEmpty()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        app.pause().resume();
        shadowOf(getMainLooper()).idle();
        return app;
    }

    @After
    public void stopWork() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void run() {
        MainActivity main = start().get();
        StringBuilder screen = new StringBuilder();
        texts(main.getWindow().getDecorView(), screen);
        System.out.println("=== Main screen ===\n" + screen);
        RecyclerView grid = main.findViewById(R.id.recyclerViewItems);
        System.out.println("tiles: " + grid.getAdapter().getItemCount());
        for (Intent opened; (opened = shadowOf(main).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + opened);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && !(dialog instanceof ProgressDialog)) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("runs left: " + PreferenceManager.getDefaultSharedPreferences(main).getString("preferenceRemainRunTime", ""));
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
