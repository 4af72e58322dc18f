/*
 * Selects a requested subtitle track once the player reports it. Track ids are mapped to request
 * keys by key(), and the first supported text track whose key matches gets an explicit override.
 * Requests of off or auto need no action. Any disabled text type or text override in the
 * parameters also marks the selection resolved, after which track changes are ignored.
 */
package net.velnetec.blackeye;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

final class NativeSubtitleSelection implements Player.Listener {
	private final Player player;
	private final String selectedKey;
	private boolean resolved;

	NativeSubtitleSelection(Player player, NativeMediaTracks metadata) {
		this.player = player;
		selectedKey = metadata.selectedSubtitle;
		resolved = "off".equals(metadata.selectedSubtitle) ||
				"auto".equals(metadata.selectedSubtitle);
	}

	@Override
	public void onTracksChanged(Tracks tracks) {
		if (resolved)
			return;
		for (Tracks.Group group : tracks.getGroups()) {
			if (group.getType() != C.TRACK_TYPE_TEXT)
				continue;
			for (int index = 0; index < group.length; index++) {
				Format format = group.getTrackFormat(index);
				if (!selectedKey.equals(key(format.id)) ||
						!group.isTrackSupported(index))
					continue;
				resolved = true;
				// Clears any text-type disable, then pins this exact track through an override.
				player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
						.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
						.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index))
						.build());
				return;
			}
		}
	}

	static String key(String id) {
		if (id == null)
			return null;
		// Strips leading numeric prefixes that each end in a colon, so 0:1:blackeye-subtitle:en
		// gives en. Ids without the subtitle prefix give null, which never equals a key.
		String mediaItemId = id.replaceFirst("^(?:[0-9]+:)+", "");
		return mediaItemId.startsWith("blackeye-subtitle:") ?
				mediaItemId.substring("blackeye-subtitle:".length()) : null;
	}

	@Override
	public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
		if (parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
			resolved = true;
		for (TrackSelectionOverride override : parameters.overrides.values()) {
			if (override.getType() == C.TRACK_TYPE_TEXT)
				resolved = true;
		}
	}
}
