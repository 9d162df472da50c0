/*
 * Factory that returns a new Md5GeneratorImpl on every call.
 */
@file:JvmName("Md5GeneratorKt")

package pellevan.shared.common

import pellevan.shared.core.Md5GeneratorImpl

fun Md5Generator(): Md5Generator {
    return Md5GeneratorImpl()
}
