/*
 * Wraps a JSON description of media tracks, holding a selected subtitle and audio, a scope, and
 * subtitle and audio lists. It turns the subtitle entries into Media3 subtitle configurations.
 * parse() never throws: null input, input over 65536 characters, or malformed JSON all give an
 * empty description. legacy() builds the same shape from a single subtitle URL, and withTimeline()
 * returns a copy whose subtitle URLs are mapped through the timeline.
 */
package net.velnetec.blackeye;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMediaTracks {
    final JSONObject data;
    final String scope;
    final String selectedSubtitle;
    final String selectedAudio;

    /**
     * When keys are missing, the subtitle selection defaults to "off" and scope and audio to
     * empty.
     */
    private NativeMediaTracks(JSONObject value) {
        data = value;
        scope = value.optString("scope", "");
        selectedSubtitle = value.optString("selectedSubtitle", "off");
        selectedAudio = value.optString("selectedAudio", "");
    }

    static NativeMediaTracks parse(String json) {
        try {
            if (json == null || json.length() > 65536) throw new IllegalArgumentException();
            return new NativeMediaTracks(new JSONObject(json));
        } catch (Exception ignored) {
            return new NativeMediaTracks(new JSONObject());
        }
    }

    /**
     * With no URL, selectedSubtitle is "auto" and the list is empty. With a URL, one entry keyed
     * "legacy" is created and selected, with language "und".
     */
    static NativeMediaTracks legacy(String subtitleUrl, String subtitleName) {
        try {
            JSONObject value = new JSONObject().put("selectedSubtitle", "auto");
            if (subtitleUrl != null && !subtitleUrl.isEmpty()) {
                value.put("selectedSubtitle", "legacy");
                value.put("subtitles", new JSONArray().put(new JSONObject()
                        .put("key", "legacy").put("url", subtitleUrl)
                        .put("name", subtitleName == null ? "Subtítulos" : subtitleName)
                        .put("language", "und")));
            }
            return new NativeMediaTracks(value);
        } catch (Exception ignored) { return parse("{}"); }
    }

    /**
     * Reads at most 32 entries. A bad entry is skipped alone by the catch, so the others still
     * load.
     */
    List<MediaItem.SubtitleConfiguration> subtitles(PlaybackTimeline timeline) {
        List<MediaItem.SubtitleConfiguration> result = new ArrayList<>();
        JSONArray values = data.optJSONArray("subtitles");
        if (values == null) return result;
        HashSet<String> urls = new HashSet<>();
        for (int i = 0; i < Math.min(32, values.length()); i++) {
            JSONObject subtitle = values.optJSONObject(i);
            if (subtitle == null) continue;
            try {
                // Relative URLs are resolved against a fixed base, so every entry becomes absolute
                // before it is checked.
                URL base = new URL(new URL("https://streaming.example/"), subtitle.optString("url"));
                String href = base.toString();
                Uri candidate = Uri.parse(href);
                // Only http and https URLs without user info pass. A duplicate of an already
                // accepted resolved URL is skipped, so the first one wins.
                if (!("https".equals(candidate.getScheme()) || "http".equals(candidate.getScheme()))
                        || candidate.getUserInfo() != null || !urls.add(href)) continue;
                String key = subtitle.optString("key", Integer.toString(i));
                String language = subtitle.optString("language", "und");
                // Invalid tags fall back to "und". Underscores become hyphens later, so "pt_BR"
                // becomes "pt-BR".
                if (!language.matches("[A-Za-z]{2,3}(?:[-_][A-Za-z0-9]{2,8})*")) language = "und";
                String fileUrl = timeline == null ? href : timeline.subtitle(href);
                String mime = subtitle.optString("mime", "");
                // Unless the entry names SubRip or WebVTT, the type is inferred from the final
                // URL. "subs.SRT?x=1" is read as SubRip; anything else becomes WebVTT.
                if (!"application/x-subrip".equals(mime) && !"text/vtt".equals(mime)) {
                    mime = fileUrl.toLowerCase(Locale.US).matches(".*\\.srt(?:[?#].*)?$")
                            ? "application/x-subrip" : "text/vtt";
                }
                result.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(fileUrl))
                        .setId("blackeye-subtitle:" + key)
                        .setMimeType(mime)
                        .setLanguage(language.replace('_', '-'))
                        .setLabel(subtitle.optString("name", language))
                        .setSelectionFlags(key.equals(selectedSubtitle) ? C.SELECTION_FLAG_DEFAULT : 0)
                        .build());
            } catch (Exception ignored) {}
        }
        return result;
    }

    JSONArray audioOptions() {
        JSONArray values = data.optJSONArray("audio");
        return values == null ? new JSONArray() : values;
    }

    NativeMediaTracks withTimeline(PlaybackTimeline timeline) {
        try {
            // Copying through serialization leaves the original data unchanged. If any step
            // throws, including a null timeline, this instance is returned as is.
            JSONObject copy = new JSONObject(data.toString());
            JSONArray values = copy.optJSONArray("subtitles");
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject subtitle = values.optJSONObject(i);
                    if (subtitle != null) {
                        subtitle.put("url", timeline.subtitle(subtitle.optString("url")));
                    }
                }
            }
            return new NativeMediaTracks(copy);
        } catch (Exception ignored) {
            return this;
        }
    }
}
