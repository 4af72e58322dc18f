package net.velnetec.blackeye;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app hands the page, in order, for tests that check a sequence. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
  static final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
