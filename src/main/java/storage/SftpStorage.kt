/*
 * Opens a password-authenticated SFTP session when it is constructed and pins the server by a
 * SHA-256 host-key fingerprint. A custom HostKeyRepository accepts only a key whose fingerprint
 * matches config.hostKeySha256. openRead streams a file under config.root from a byte offset over
 * the one shared channel. close tears down the channel and then the session, and it also runs when
 * the constructor fails.
 */
package storage

import android.util.Base64
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.UserInfo
import util.StoragePath
import java.io.InputStream
import java.security.MessageDigest

class SftpStorage(private val config: ConnectionConfig) : RemoteConnection {
    private val session = JSch().apply {
        setHostKeyRepository(object : HostKeyRepository {
            override fun check(host: String, key: ByteArray): Int {
                // Without a pinned fingerprint no host key is known, so the connection is refused
                if (config.hostKeySha256.isEmpty()) return HostKeyRepository.NOT_INCLUDED
                // The fingerprint is "SHA256:" plus the unpadded Base64 of the digest. A 32-byte
                // digest gives 43 Base64 characters.
                val actual = "SHA256:" +
                    Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_PADDING or Base64.NO_WRAP)
                // Trailing '=' is stripped so that a pinned value written with padding still
                // matches the unpadded computed value.
                val expected = config.hostKeySha256.trimEnd('=')
                // The comparison is constant-time. Any mismatch reports CHANGED, which JSch treats
                // as a host-key failure.
                return if (MessageDigest.isEqual(actual.toByteArray(Charsets.UTF_8), expected.toByteArray(Charsets.UTF_8))) HostKeyRepository.OK else HostKeyRepository.CHANGED
            }
            // Because adding throws, no unknown host key can ever be learned into this repository.
            override fun add(hostkey: HostKey, info: UserInfo?) { throw IllegalStateException("Pinned host key required") }
            override fun remove(host: String, type: String?) = Unit
            override fun remove(host: String, type: String?, key: ByteArray?) = Unit
            override fun getKnownHostsRepositoryID() = "remote-storage-pin"
            override fun getHostKey() = emptyArray<HostKey>()
            override fun getHostKey(host: String?, type: String?) = emptyArray<HostKey>()
        })
    }.getSession(config.username, config.host, config.port)

    private var sftp: ChannelSftp? = null

    init {
        try {
            session.setPassword(config.password)
            // With "yes", JSch rejects unknown or changed host keys instead of adding them.
            session.setConfig("StrictHostKeyChecking", "yes")
            session.setConfig("cipher.c2s", "aes256-ctr,aes192-ctr,aes128-ctr")
            session.setConfig("cipher.s2c", "aes256-ctr,aes192-ctr,aes128-ctr")
            session.setConfig("mac.c2s", "hmac-sha2-512,hmac-sha2-256")
            session.setConfig("mac.s2c", "hmac-sha2-512,hmac-sha2-256")
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            // setTimeout is the socket read timeout for the session. The connect calls separately
            // limit the handshakes to 10 s each.
            session.setTimeout(15_000)
            session.connect(10_000)
            sftp = (session.openChannel("sftp") as ChannelSftp).apply { connect(10_000) }
        } catch (e: Exception) {
            // close tolerates a channel that was never opened, since sftp is still null when the
            // session fails.
            close()
            throw e
        }
    }

    override fun openRead(offset: Long, path: String): InputStream {
        require(offset >= 0L)
        // The null monitor means no progress callbacks. The offset makes the transfer begin at
        // that byte of the file.
        return sftp!!.get(StoragePath.resolve(config.root, path), null, offset)
    }

    override fun close() {
        sftp?.disconnect()
        session.disconnect()
    }
}
