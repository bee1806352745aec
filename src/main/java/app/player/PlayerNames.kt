package app.player

// Names the engines and PlayerStreamOpener use for Playable.withRemoteFile and the player's classes.
internal fun Playable.withRemoteFile(file: storage.RemoteFile?): Playable = Playable.withRemoteFile(this, file)
typealias PlayerHost = ExoMediaPlayer
typealias HttpsStream = ConnectionClosingStream
typealias HttpStream = ConnectionClosingStream
