/*
 * Drives saved accounts and interface language through the page bridge of a started MainActivity,
 * then checks SavedAccountVault limits and UiLanguage lookups directly. The bridge tests use
 * MainActivityTest.start, which installs the key store before the activity can touch the vault.
 * The vault test installs the key store itself.
 */
package net.velnetec.blackeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import net.velnetec.blackeye.stubs.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9 (saved accounts) and 10 (interface language) through MainActivity, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndLanguageTest {
  /**
   * Names match case-insensitively after trimming, so " ANA " finds "Ana". Saving "ana" replaces
   * the "Ana" entry, and the list then shows it after "bob" under its new spelling.
   */
  @Test public void savedAccountsAreListedFetchedReplacedAndRemovedEncrypted() throws Exception {
    MainActivity.Bridge bridge = MainActivityTest.bridge(MainActivityTest.start().get());
    assertTrue(bridge.saveAccount("Ana", "pw1"));
    assertTrue(bridge.saveAccount("bob", "pw2"));
    assertEquals("[{\"username\":\"Ana\"},{\"username\":\"bob\"}]", bridge.savedAccounts());
    assertEquals("pw1", new JSONObject(bridge.savedAccount(" ANA ")).getString("password"));
    assertTrue(bridge.saveAccount("ana", "pw3"));
    assertEquals("[{\"username\":\"bob\"},{\"username\":\"ana\"}]", bridge.savedAccounts());
    assertTrue(bridge.removeAccount("bob"));
    assertEquals(1, new JSONArray(bridge.savedAccounts()).length());
    // A blank name is refused with false rather than an exception, and a removed name reads back
    // as the empty string.
    assertFalse(bridge.saveAccount(" ", "pw"));
    assertEquals("", bridge.savedAccount("bob"));
    // The raw preference value must be non-empty yet contain neither the last password nor the
    // name, so the stored entries are not kept as plain text.
    String stored = RuntimeEnvironment.getApplication().getSharedPreferences("evo_saved_accounts_v1", Context.MODE_PRIVATE)
        .getString("credential", "");
    assertFalse(stored.isEmpty() || stored.contains("pw3") || stored.contains("ana"));
    bridge.clearSavedAccounts();
    assertEquals("[]", bridge.savedAccounts());
  }

  /**
   * An unsupported tag such as "fr" is not taken, so the language stays at the default "es-MX".
   */
  @Test public void languageIsStoredAndTheRecreatedActivitySpeaksIt() {
    ActivityController<MainActivity> controller = MainActivityTest.start();
    MainActivity first = controller.get();
    MainActivityTest.bridge(first).setLanguage("fr");
    assertEquals("es-MX", MainActivityTest.bridge(controller.get()).language());
    MainActivityTest.bridge(controller.get()).setLanguage("en");
    // Switching to "en" recreates the activity. Idling the main looper lets that recreation run,
    // so controller.get() then returns a new instance.
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity recreated = controller.get();
    assertNotSame(first, recreated);
    assertEquals("en", MainActivityTest.bridge(recreated).language());
    // The exit dialog is raised only after the page reports loaded. Both its message and the
    // catalog lookup then come out in English.
    MainActivityTest.loaded(recreated);
    recreated.onBackPressed();
    AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Do you want to exit the app?", shadowOf(exit).getMessage().toString());
    assertEquals("UPDATE REQUIRED", UiLanguage.text(recreated, "ACTUALIZACIÓN NECESARIA"));
  }

  /**
   * Bounds traced: an 80-character name and a 128-character password pass, while 81 and 129 throw.
   * One entry plus user1 to user49 fills 50 slots. Updating "USER1" reuses user1's slot and moves
   * it to index 49, so a 51st distinct name throws IllegalStateException.
   */
  @Test public void vaultKeepsItsBoundsAndLimit() throws Exception {
    AndroidKeyStoreStandIn.install();
    SavedAccountVault vault = new SavedAccountVault(RuntimeEnvironment.getApplication());
    assertThrows(IllegalArgumentException.class, () -> vault.update("n".repeat(81), "pw", false));
    assertThrows(IllegalArgumentException.class, () -> vault.update("name", "p".repeat(129), false));
    vault.update("n".repeat(80), "p".repeat(128), false);
    for (int i = 1; i < 50; i++) vault.update("user" + i, "pw", false);
    vault.update("USER1", "again", false);
    assertEquals("USER1", vault.list().getJSONObject(49).getString("username"));
    assertThrows(IllegalStateException.class, () -> vault.update("one-more", "pw", false));
    assertThrows(IllegalArgumentException.class, () -> vault.find("nobody"));
  }

  /**
   * The Spanish source comes back unchanged under the default language. Under "pt-BR" the caller's
   * leading and trailing spaces are kept around the translation. Text with no catalog entry comes
   * back as given.
   */
  @Test public void interfaceTextsTranslateKeepingCaseAndSpaces() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("Audio no disponible", UiLanguage.text(context, "Audio no disponible"));
    // A stored unsupported tag reads back as the default, just as through the bridge.
    context.getSharedPreferences("blackeye-interface-language", Context.MODE_PRIVATE).edit().putString("language", "fr").commit();
    assertEquals("es-MX", UiLanguage.current(context));
    UiLanguage.save(context, "pt-BR");
    assertEquals("  Áudio indisponível ", UiLanguage.text(context, "  Audio no disponible "));
    UiLanguage.save(context, "en");
    assertEquals("UPDATE REQUIRED", UiLanguage.text(context, "ACTUALIZACIÓN NECESARIA"));
    assertEquals("Texto sin catálogo", UiLanguage.text(context, "Texto sin catálogo"));
  }
}
