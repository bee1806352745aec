package app.player

/** One selectable audio track: the id the engine resolves and the label shown in the dialog. */
data class AudioTrackOption(@JvmField val id: String, @JvmField val label: String)

