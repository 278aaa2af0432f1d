/*
 * Launches the app through StartApp and compares what it stored and shows with the server's seed
 * file. Checked are conf.maxVocabularySize, saved in the "conf" shared preferences, and the site
 * names, which must appear in seed order.
 */
package com.torvodor.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvodor.reader.Sessions;
import com.torvodor.reader.StartApp;
import com.torvodor.reader.lib.util.AndroidUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestRule signedOut = Sessions.signedOut();

    @Test
    public void theAppStartsWithTheServersConfigurationAndListsTheSeededSites() throws Exception {
        // The seed is read from a path relative to the working directory, in UTF-8.
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                new FileInputStream("stubs/server/seed.json"), "UTF-8")).getAsJsonObject();

        Activity activity = StartApp.launch();

        assertTrue(activity instanceof MainActivity);
        // The preference is read with default 0, so a missing value fails unless the seed also
        // holds 0.
        assertEquals(seed.getAsJsonObject("conf").get("maxVocabularySize").getAsInt(),
                AndroidUtil.getSharedPreferenceInt(RuntimeEnvironment.getApplication(), "conf",
                        "maxVocabularySize", 0));
        List<String> seeded = new ArrayList<String>();
        for (JsonElement site : seed.getAsJsonArray("sites")) {
            seeded.add(site.getAsJsonObject().get("name").getAsString());
        }
        // List equality checks both the names and their order.
        assertEquals(seeded, StartApp.siteNames(activity));
    }
}
