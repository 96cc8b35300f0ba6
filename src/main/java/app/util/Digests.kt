package app.util

import app.sign.CryptoUtils

/** Digest texts the softkey service is given. */
object Digests {
    /** Base64 (NO_WRAP) of the SHA-256 of the text's UTF-8 bytes. */
    fun sha256Base64(text: String): String = CryptoUtils.base64Encode(CryptoUtils.sha256(text.toByteArray()))
}
