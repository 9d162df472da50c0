/*
 * Hashes a string to its MD5 digest.
 */
package pellevan.shared.common

interface Md5Generator {
    fun generate(value: String): String
}
