/*
 * Stores username and password pairs as one AES-GCM-encrypted JSON object in private
 * SharedPreferences under a key held by AndroidKeyStore. key() loads or creates that key on every
 * call. save and read encrypt or decrypt the whole {"accounts":[...]} object, while list, find and
 * update read it, work on it in memory, and update writes it back. The methods are synchronized on
 * the instance, so calls through one vault do not interleave, but separate instances are not
 * coordinated.
 */
package net.velnetec.blackeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps saved account credentials encrypted with an AndroidKeyStore-backed key. */
final class SavedAccountVault {
  /**
   * Names both the keystore entry and the preferences file holding the blob and the wrapped key.
   */
  private static final String ALIAS = "evo_saved_accounts_v1";
  private final Context context;

  SavedAccountVault(Context context) {
    // Keeping the application context avoids holding an Activity.
    this.context = context.getApplicationContext();
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // From API 23 the AES key is generated inside the keystore for GCM with no padding and is only
    // used through it.
    if (Build.VERSION.SDK_INT >= 23) {
      if (!store.containsAlias(ALIAS)) {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        generator.generateKey();
      }
      return (SecretKey) store.getKey(ALIAS, null);
    }

    // Before API 23 AndroidKeyStore has no AES keys, so an RSA key only wraps a
    // random app-private AES key; GCM still protects the account data itself.
    if (!store.containsAlias(ALIAS)) {
      Calendar start = Calendar.getInstance();
      Calendar end = Calendar.getInstance();
      end.add(Calendar.YEAR, 30);
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
      generator.initialize(new android.security.KeyPairGeneratorSpec.Builder(context)
          .setAlias(ALIAS)
          .setSubject(new X500Principal("CN=BlackEye"))
          .setSerialNumber(java.math.BigInteger.ONE)
          .setStartDate(start.getTime())
          .setEndDate(end.getTime())
          .build());
      generator.generateKeyPair();
    }
    // The 32-byte AES key is stored RSA-encrypted under "wrapped"; first use creates it, later
    // calls unwrap it with the keystore private key.
    SharedPreferences prefs = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    String wrapped = prefs.getString("wrapped", "");
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    if (wrapped.isEmpty()) {
      byte[] data = new byte[32];
      new SecureRandom().nextBytes(data);
      cipher.init(Cipher.ENCRYPT_MODE, store.getCertificate(ALIAS).getPublicKey());
      // Refuse to use a data-encryption key that was not durably wrapped.
      if (!prefs.edit().putString("wrapped",
          Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP)).commit()) {
        throw new IllegalStateException("No se pudo guardar la clave.");
      }
      return new SecretKeySpec(data, "AES");
    }
    cipher.init(Cipher.DECRYPT_MODE, store.getKey(ALIAS, null));
    return new SecretKeySpec(cipher.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)), "AES");
  }

  synchronized void save(JSONObject object) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // GCM picks a fresh random IV on each encryption; the stored form is Base64 IV, a dot, then
    // Base64 ciphertext with its tag.
    String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
        Base64.encodeToString(cipher.doFinal(object.toString().getBytes("UTF-8")), Base64.NO_WRAP);
    // commit() writes synchronously and reports failure, so a lost write throws instead of passing
    // silently.
    if (!context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit()
        .putString("credential", stored).commit()) {
      throw new IllegalStateException("No se pudo guardar la sesi\u00f3n.");
    }
  }

  synchronized JSONObject read() throws Exception {
    String value = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).getString("credential", "");
    // An empty store reads as null, which the callers treat as an empty account list.
    if (value.isEmpty()) return null;
    String[] parts = value.split("\\.");
    if (parts.length != 2) throw new IllegalStateException("Sesi\u00f3n no v\u00e1lida.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A 128-bit tag is checked on decryption, so altered data or a different key makes doFinal
    // throw.
    cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8"));
  }

  /**
   * Only the credential blob is removed; the key and wrapped entry stay, so the next save reuses
   * them.
   */
  synchronized void clear() {
    context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE).edit().remove("credential").commit();
  }

  /**
   * Returns only usernames, never passwords.
   */
  synchronized JSONArray list() throws Exception {
    JSONObject stored = read();
    JSONArray source = stored == null ? new JSONArray() : stored.getJSONArray("accounts");
    JSONArray result = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      result.put(new JSONObject().put("username", source.getJSONObject(i).getString("username")));
    }
    return result;
  }

  synchronized JSONObject find(String username) throws Exception {
    JSONObject stored = read();
    JSONArray source = stored == null ? new JSONArray() : stored.getJSONArray("accounts");
    for (int i = 0; i < source.length(); i++) {
      JSONObject item = source.getJSONObject(i);
      // Matching ignores case and trims the query; the returned copy includes the password, and no
      // match throws.
      if (item.getString("username").equalsIgnoreCase(username.trim())) {
        return new JSONObject(item.toString());
      }
    }
    throw new IllegalArgumentException("Account not found");
  }

  /**
   * The username is trimmed and must be 1..80 chars, and unless removing, the password must be
   * 1..128 chars.
   */
  synchronized void update(String username, String password, boolean remove) throws Exception {
    String key = username.trim();
    if (key.isEmpty() || key.length() > 80 || (!remove && (password.isEmpty() || password.length() > 128))) {
      throw new IllegalArgumentException("Invalid account");
    }
    JSONObject stored = read();
    JSONArray source = stored == null ? new JSONArray() : stored.getJSONArray("accounts");
    JSONArray retained = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      JSONObject item = source.getJSONObject(i);
      if (!item.getString("username").equalsIgnoreCase(key)) retained.put(item);
    }
    // The limit is checked after dropping a match, so with 50 saved, updating "user1" as "USER1"
    // still succeeds; a replaced entry moves to the end.
    if (!remove) {
      if (retained.length() >= 50) throw new IllegalStateException("Account limit reached");
      retained.put(new JSONObject().put("username", key).put("password", password));
    }
    save(new JSONObject().put("accounts", retained));
  }
}
