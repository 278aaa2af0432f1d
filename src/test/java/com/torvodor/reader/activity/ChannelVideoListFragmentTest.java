package com.torvodor.reader.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torvodor.reader.R;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelVideoListFragmentTest {

    @Test
    public void explore() throws Exception {
        StubServer.ensureStarted();
        Activity activity = StartApp.launch();
        Browse.tapTab(activity, 1);
        final RecyclerView list = Browse.tabList(activity, 1);
        Browse.waitFor("videos", () -> Browse.rows(list).toString().contains("Lisbon"));
        System.out.println("ROWS " + Browse.rows(list));
        System.out.println("ROWS " + Browse.rows(list));
        View row = Browse.row(list, "Travel Talks");
        row.findViewById(R.id.imageButtonPopupMenu) ;
        ((android.view.ViewGroup) row).getChildAt(1).performClick();
        for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) System.out.println("CHILD " + ((android.view.ViewGroup) row).getChildAt(i));
    }
}
