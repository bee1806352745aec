package app.player

// Names the engines use for Playable's and RemoteFile's members.
internal fun Playable.withRemoteFile(file: storage.RemoteFile?): Playable = Playable.withRemoteFile(this, file)
internal val Playable.resolveInBackground: Boolean get() = detectHttpType
internal val storage.RemoteFile.source: storage.ConnectionConfig get() = config
internal val storage.RemoteFile.client: storage.ConnectionConfig get() = config
internal val storage.RemoteFile.length: Long get() = size
internal fun Float.clampVolume(): Float = coerceIn(0f, 1f)
typealias PlayerHost = ExoMediaPlayer
typealias HttpsStream = ConnectionClosingStream
typealias HttpStream = ConnectionClosingStream
typealias PlayerEngine = PlayerBackend
