package com.torvodor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start command (README, "Start the app"): starts the stub server, then does the host's part
 * for the launcher activity under Robolectric and prints what its first screen shows. Surefire
 * runs it only when it is named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Toolbar: " + activity.getTitle());
        System.out.println("Tabs: " + texts(screen, R.id.tabTitle));
        System.out.println("Sites: " + siteNames(activity));
    }

    /**
     * Resolves the launcher intent through the package manager, builds that activity and runs the
     * main looper while the network answers, until the site list shows (30 seconds at most).
     */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                .setup().get();

        long deadline = System.currentTimeMillis() + 30000;
        while (texts(activity.getWindow().getDecorView(), R.id.textViewName).isEmpty()
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }

    /**
     * The site names in the list, scrolled through from top to bottom.
     */
    public static List<String> siteNames(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listView);
        Set<String> names = new LinkedHashSet<String>(texts(list, R.id.textViewName));
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, list.getHeight());
            shadowOf(Looper.getMainLooper()).idle();
            names.addAll(texts(list, R.id.textViewName));
        }
        return new ArrayList<String>(names);
    }

    /**
     * The texts of the shown TextViews with this id under root, in layout order.
     */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<String>();
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i), id));
            }
        }
        return texts;
    }
}
