/*
 * Hashes a string to its MD5 digest.
 */
package pellevan.shared.common

import pellevan.shared.core.Md5GeneratorImpl

interface Md5Generator {
    fun generate(value: String): String
}

/*
 * Factory that returns a new Md5GeneratorImpl on every call.
 */
fun Md5Generator(): Md5Generator {
    return Md5GeneratorImpl()
}
