/*
 * Shared Robolectric base for the app's screen tests. Each test starts with no advanced search,
 * and afterwards WorkManager's delegate is cleared so the next app start gets its own instance.
 * The helpers drive the main screen: start launches through AppStart, choose picks a chooser
 * value, tiles lays out the grid and reads its item ids, and search goes to the search screen and
 * back. started and follow take intents from Robolectric's record of the activities that were
 * started.
 */
package com.elraria.panhui.productcatalog;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stubs.AppStart;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher does, against the stand-ins that stubs/serve.sh starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> app;
    MainActivity main;

    @Before
    public void freshSearch() {
        // Both screens' static search state is reset, because DbHelper.getFilter adds conditions
        // whenever mySearchingData is non-null, and those conditions would otherwise carry over
        // between tests.
        MainActivity.searchingData = new SearchObject();
        SearchActivity.mySearchingData = null;
    }

    @After
    public void stopWork() {
        WorkManagerImpl.setDelegate(null);
    }

    void start() {
        app = AppStart.start();
        main = app.get();
    }

    void choose(int spinnerId, String value) {
        Spinner spinner = main.findViewById(spinnerId);
        // Running the main looper until idle delivers the selection listener, so the grid has been
        // rebuilt by the time this returns.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(value));
        shadowOf(getMainLooper()).idle();
    }

    List<String> tiles() {
        RecyclerView grid = main.findViewById(R.id.recyclerViewItems);
        // RecyclerView creates child views only after measure and layout. The 1000 by 5000 box is
        // large enough for every tile in these tests to become a child, so the ids come back in
        // adapter order.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 5000);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ids.add(((TextView) grid.getChildAt(i).findViewById(R.id.ItemId)).getText().toString());
        }
        return ids;
    }

    /** Runs an advanced search from the main screen and returns the grid that comes back. */
    List<String> search(Consumer<SearchActivity> criteria) {
        main.openSearch(null);
        SearchActivity search = follow(main, SearchActivity.class);
        criteria.accept(search);
        search.findViewById(R.id.buttonStartSearch).performClick();
        // Pausing and resuming runs onResume, which reloads the grid with the new search
        // conditions.
        app.pause().resume();
        return tiles();
    }

    /** The first intent the activity started that is the wanted one, skipping the others. */
    static Intent started(Activity from, Predicate<Intent> wanted) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Each getNextStartedActivity call consumes one intent, so skipped intents are gone for
        // later calls. The result is null when no intent matches.
        while (next != null && !wanted.test(next)) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** Opens the screen that the given activity started. */
    <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = started(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
