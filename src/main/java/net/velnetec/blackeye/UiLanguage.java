/*
 * Stores the interface language in private shared preferences and applies it as the locale of
 * contexts and resources. Only es-MX, en and pt-BR are accepted, and es-MX is the default. text
 * translates single Spanish UI strings through a JSON asset that is read on first need and then
 * shared by all threads. save stores the choice and then calls apply.
 */
package net.velnetec.blackeye;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiLanguage {
  private static final String PREFS = "blackeye-interface-language";
  /**
   * Null until the first lookup in a non-es-MX language; volatile so the double-checked load in
   * text publishes the parsed object safely.
   */
  private static volatile JSONObject catalog;

  private UiLanguage() {}

  static boolean supported(String language) {
    return "es-MX".equals(language) || "en".equals(language) || "pt-BR".equals(language);
  }

  static String current(Context context) {
    String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "es-MX");
    // A stored value that is no longer supported falls back to es-MX instead of failing.
    return supported(language) ? language : "es-MX";
  }

  static void save(Context context, String language) {
    if (!supported(language)) return;
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("language", language).apply();
    apply(context);
  }

  static Context localizedContext(Context context) {
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(Locale.forLanguageTag(current(context)));
    // Keep the hosting Activity theme; only the locale is overridden.
    ContextThemeWrapper wrapper = new ContextThemeWrapper(context, 0);
    wrapper.applyOverrideConfiguration(configuration);
    wrapper.getTheme().setTo(context.getTheme());
    return wrapper;
  }

  static String text(Context context, String value) {
    // Spanish text needs no lookup, so null input or an es-MX setting returns the value as it is.
    if (value == null || "es-MX".equals(current(context))) return value;
    String exact = value.trim();
    if (exact.isEmpty()) return value;
    try {
      JSONObject strings = catalog;
      if (strings == null) synchronized (UiLanguage.class) {
        if (catalog == null) {
          try (InputStream input = context.getAssets().open("native-ui.json");
              ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            catalog = new JSONObject(output.toString("UTF-8"));
          }
        }
        strings = catalog;
      }
      // Keys are the trimmed text lowercased; each entry is an array with English at index 0 and
      // the other language at index 1.
      JSONArray pair = strings.optJSONArray(exact.toLowerCase(Locale.forLanguageTag("es-MX")));
      if (pair == null) return value;
      String translated = pair.getString("en".equals(current(context)) ? 0 : 1);
      // A trimmed text equal to its own uppercase form has its translation uppercased in the
      // target locale.
      if (exact.equals(exact.toUpperCase(Locale.forLanguageTag("es-MX"))))
        translated = translated.toUpperCase(Locale.forLanguageTag(current(context)));
      // Splices the translation into the original so surrounding whitespace stays, e.g. "  Hi "
      // keeps two leading spaces and one trailing space.
      int index = value.indexOf(exact);
      return value.substring(0, index) + translated + value.substring(index + exact.length());
    } catch (Exception ignored) { return value; }
  }

  static void apply(Context context) {
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(Locale.forLanguageTag(current(context)));
    // Changes the Resources of the given context in place rather than returning a new context.
    context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
  }
}
