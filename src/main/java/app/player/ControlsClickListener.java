/*
 * Dispatches clicks on the playback controls by the action code given at construction: 0 toggles
 * play and pause, 1 stops, 2 opens the audio-track dialog, 3 toggles mute, and any other code
 * toggles fullscreen. Commands go out through owner.onCommand with a JSON payload. The dialog path
 * stores the dialog on the owner, cancels the pending hide task and leaves cleanup to
 * ControlsDismissListener, so the controls stay up while the dialog is open.
 */
package app.player;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.ui.IconButton;
import app.util.DialogFactory;
import com.selvivia.dst.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public final class ControlsClickListener implements View.OnClickListener {
	public final int action;
	public final PlaybackControlView owner;

	public ControlsClickListener(PlaybackControlView owner, int action) {
		this.action = action;
		this.owner = owner;
	}

	@Override
	public final void onClick(View clickedView) {
		switch (action) {
			case 0: {
				// PAUSE is sent only when the last known state is "playing"; any other state sends
				// PLAY.
				owner.onCommand.invoke(Objects.equals(owner.state.state, "playing") ? "PAUSE" : "PLAY", new JSONObject());
				break;
			}
			case 1: {
				owner.onCommand.invoke("STOP", new JSONObject());
				break;
			}
			case 2: {
				// A non-null owner.dialog means a dialog is already open, so further clicks do
				// nothing until it is dismissed.
				if (owner.dialog == null) {
					PlayerBackend player = owner.player;
					List<AudioTrackOption> audioTracks = player.getAudioTracks();
					String mediaId = player.getState().id;
					var builder = DialogFactory.createBuilder(owner.getContext(), R.string.audio_tracks, null, R.string.exchange_cancel, null, 52);
					if (!audioTracks.isEmpty()) {
						List<String> autoLabel = CollectionsKt.listOf(owner.getContext().getString(R.string.audio_track_auto));
						ArrayList<String> trackLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(audioTracks, 10));
						Iterator<AudioTrackOption> labelIterator = audioTracks.iterator();
						while (labelIterator.hasNext()) {
							trackLabels.add(labelIterator.next().label);
						}
						// The "auto" entry comes first, so track positions are shifted by one.
						List<String> audioTrackLabels = CollectionsKt.plus(autoLabel, trackLabels);
						// Counts up to the first track whose id equals the current track id, or
						// ends at -1 when none matches.
						int selectedAudioTrack = 0;
						Iterator<AudioTrackOption> iterator = audioTracks.iterator();
						while (true) {
							if (!iterator.hasNext()) {
								selectedAudioTrack = -1;
								break;
							}
							if (Objects.equals(iterator.next().id, player.getAudioTrackId())) break;
							selectedAudioTrack++;
						}
						// With no match the automatic entry is checked. Example: tracks a, b, c
						// with current id b give selectedAudioTrack 1 and checkedItem 2.
						int checkedItem = selectedAudioTrack == -1 ? 0 : selectedAudioTrack + 1;
						builder.setSingleChoiceItems(new ThemedListAdapter(audioTrackLabels, owner, builder.getContext()), checkedItem, new AudioTrackSelectListener(owner, mediaId, audioTracks));
					} else {
						TextView emptyView = new TextView(builder.getContext());
						emptyView.setText(R.string.audio_tracks_empty);
						emptyView.setTextColor(owner.getColor(R.color.selvivia_text_primary));
						// Unit 0 is TypedValue.COMPLEX_UNIT_PX, because getDimension already
						// returns pixels.
						emptyView.setTextSize(0, emptyView.getResources().getDimension(R.dimen.sp16));
						int padding = owner.getDimensionPixels(R.dimen.dp24);
						emptyView.setPadding(padding, padding, padding, padding);
						builder.setView(emptyView);
					}
					AlertDialog alertDialog = builder.create();
					PlaybackControlView playbackControlView = owner;
					playbackControlView.dialog = alertDialog;
					playbackControlView.removeCallbacks(playbackControlView.hideControlsTask);
					alertDialog.setOnDismissListener(new ControlsDismissListener(playbackControlView));
					alertDialog.show();
				}
				break;
			}
			case 3: {
				// owner.showControls is toggled here and used as the mute flag: true sets volume 0
				// and the mute icon.
				boolean muted = !owner.showControls;
				owner.showControls = muted;
				float volume = muted ? 0.0f : 1.0f;
				owner.player.setVolume(volume);
				boolean m = owner.showControls;
				int iconResId = m ? R.drawable.ic_mute : R.drawable.ic_ummute;
				int stringResId = m ? R.string.local_audio_unmute : R.string.local_audio_mute;
				IconButton iconButton = owner.extraButton;
				iconButton.setImageResource(iconResId);
				iconButton.setTag(Integer.valueOf(stringResId));
				break;
			}
			default:
				// A false result from exitFullscreen leads to entering fullscreen instead.
				if (!owner.exitFullscreen()) {
					owner.enterFullscreen();
					break;
				}
				break;
		}
	}
}
