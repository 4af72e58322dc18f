/*
 * Builds the player settings dialogs: a top menu, an audio list and a speed list, each opened
 * after close so that at most the dialog in the dialog field stays open. audioChoices merges the
 * player's supported audio tracks, which apply a track override, with alternative sources from the
 * metadata, which call SelectSource with the source key and the current position in seconds. Speed
 * choices set the player's playback speed directly.
 */
package net.velnetec.blackeye;

import android.app.AlertDialog;
import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.DefaultTrackNameProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native audio and playback-speed settings menu. */
final class NativeAudioMenu {
  interface SelectSource { void select(String key, double resumeSeconds); }
  private final Context context;
  private final ExoPlayer player;
  private final NativeMediaTracks metadata;
  private final SelectSource selectSource;
  /**
   * The dialog last shown by this menu; close dismisses it and clears the field.
   */
  private AlertDialog dialog;

  NativeAudioMenu(Context context, ExoPlayer player, NativeMediaTracks metadata,
      SelectSource selectSource) {
    this.context = UiLanguage.localizedContext(context);
    this.player = player;
    this.metadata = metadata;
    this.selectSource = selectSource;
  }

  void close() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  void showSettings() {
    close();
    SecureWindow.show(dialog = new AlertDialog.Builder(context)
      .setTitle(context.getString(androidx.media3.ui.R.string.exo_controls_settings_description))
      .setItems(new String[] {
        context.getString(androidx.media3.ui.R.string.exo_track_selection_title_audio),
        UiLanguage.text(context, "Velocidad de reproducción")
      }, (ignored, which) -> {
        // Row 0 opens the audio list and row 1 the speed list.
        if (which == 0) showAudio(); else showSpeed();
      })
      .create());
  }

  List<Choice> audioChoices() {
    List<Choice> choices = new ArrayList<>();
    Set<String> exoLanguages = new HashSet<>();
    DefaultTrackNameProvider names = new DefaultTrackNameProvider(context.getResources());
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
      for (int index = 0; index < group.length; index++) {
        if (!group.isTrackSupported(index)) continue;
        Format format = group.getTrackFormat(index);
        String language = baseLanguage(format.language);
        if (!language.isEmpty()) exoLanguages.add(language);
        // Copied so the lambda captures this iteration's index.
        int trackIndex = index;
        choices.add(new Choice(names.getTrackName(format), group.isTrackSelected(index), () -> {
          // Overrides the audio type with this track and re-enables audio in case it had been
          // disabled.
          player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex))
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build());
        }));
      }
    }
    JSONArray sources = metadata.audioOptions();
    Set<String> sourceKeys = new HashSet<>();
    boolean playerTracks = !choices.isEmpty();
    // Reads at most 32 sources, skipping non-objects, entries missing a key or label, and repeated
    // keys, since a failed add means the key was already seen.
    for (int index = 0; index < Math.min(32, sources.length()); ++index) {
      JSONObject source = sources.optJSONObject(index);
      if (source == null) continue;
      String key = source.optString("key");
      String label = source.optString("label");
      if (key.isEmpty() || label.isEmpty() || !sourceKeys.add(key)) continue;
      // When player tracks exist, skip the active source and sources whose language a track already covers.
      if (playerTracks && (key.equals(metadata.selectedAudio) ||
          exoLanguages.contains(baseLanguage(source.optString("language"))))) continue;
      // With no player tracks every valid source is listed, and the active one is marked selected.
      choices.add(new Choice(label, key.equals(metadata.selectedAudio),
        () -> selectSource.select(key, Math.max(0L, player.getCurrentPosition()) / 1000d)));
    }
    return choices;
  }

  private static String baseLanguage(String language) {
    if (language == null || language.equals("und")) return "";
    // Keeps the part before the first hyphen or underscore and maps spa, eng and por to two
    // letters, so spa-MX gives es and en_US gives en.
    String base = language.toLowerCase(Locale.US).split("[-_]")[0];
    if (base.equals("spa")) return "es";
    if (base.equals("eng")) return "en";
    if (base.equals("por")) return "pt";
    return base;
  }

  void showAudio() {
    close();
    List<Choice> choices = audioChoices();
    String[] labels = new String[choices.size()];
    // Stays -1, leaving no row checked, when no choice is selected; if several are, the last one
    // is checked.
    int selected = -1;
    for (int index = 0; index < choices.size(); ++index) {
      labels[index] = choices.get(index).label;
      if (choices.get(index).selected) selected = index;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
      .setTitle(context.getString(androidx.media3.ui.R.string.exo_track_selection_title_audio));
    if (choices.isEmpty()) {
      builder.setMessage(UiLanguage.text(context, "Audio no disponible"));
    } else {
      builder.setSingleChoiceItems(labels, selected, (shown, which) -> {
        choices.get(which).select.run();
        shown.dismiss();
      });
    }
    SecureWindow.show(dialog = builder.setNegativeButton(android.R.string.cancel, null).create());
  }

  private void showSpeed() {
    close();
    float[] values = {.5f, .75f, 1f, 1.25f, 1.5f, 2f};
    String[] labels = {"0.5×", "0.75×", "1×", "1.25×", "1.5×", "2×"};
    // Index 2 (1×) is checked unless the current speed is within 0.01 of one of the values.
    int selected = 2;
    for (int index = 0; index < values.length; ++index) {
      if (Math.abs(player.getPlaybackParameters().speed - values[index]) < .01f) selected = index;
    }
    SecureWindow.show(dialog = new AlertDialog.Builder(context)
      .setTitle(UiLanguage.text(context, "Velocidad de reproducción"))
      .setSingleChoiceItems(labels, selected, (shown, which) -> {
        player.setPlaybackSpeed(values[which]);
        shown.dismiss();
      })
      .setNegativeButton(android.R.string.cancel, null)
      .create());
  }

  /**
   * One row of the audio list: its label, whether it is currently active, and the action run when
   * it is picked.
   */
  static final class Choice {
    final String label;
    final boolean selected;
    final Runnable select;

    Choice(String label, boolean selected, Runnable select) {
      this.label = label;
      this.selected = selected;
      this.select = select;
    }
  }
}
