/*
 * Checks that MainActivity opens the build's configured origin and that the companion plugin
 * answers "capabilities" only while the web view shows that origin; once it loads another address,
 * the same call is rejected.
 */
package com.dramenex.fiteletto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsOnTheTrustedOriginAndAnswersOnlyIt() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(BuildConfig.TRUSTED_ORIGIN, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

    JSONObject answer = Page.companion(activity, "capabilities", "{}");
    assertTrue(answer.getBoolean("success"));
    JSONObject data = answer.getJSONObject("data");
    assertEquals("android", data.getString("platform"));
    assertTrue(data.getBoolean("widgets"));
    assertFalse(data.getBoolean("liveActivity"));
    assertTrue(data.getBoolean("restTimer"));

    // The origin check follows the page currently loaded, not the one loaded at start.
    activity.getBridge().getWebView().loadUrl("https://elsewhere.example/");
    answer = Page.companion(activity, "capabilities", "{}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("Origem não autorizada", Page.error(answer));
  }
}
