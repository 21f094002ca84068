package br.cdn.tv.br.stbnative.channel

import java.security.MessageDigest

object AeSimpleSHA1 {
    /** Hex SHA-1 of the text's UTF-8 bytes, the form of the parental password in "parpass". */
    fun SHA1(text: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
