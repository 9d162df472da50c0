/*
 * Gives the lowercase hex MD5 of a string's UTF-8 bytes.
 */
package pellevan.shared.core

import java.security.MessageDigest
import pellevan.shared.common.Md5Generator

internal class Md5GeneratorImpl : Md5Generator {
    override fun generate(value: String): String {
        return MessageDigest.getInstance("MD5")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
