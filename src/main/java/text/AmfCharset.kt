/*
 * Holds the one shared Charset, UTF-8, used to turn AMF strings into bytes and back.
 */
package text

import java.nio.charset.Charset

/** The charset of AMF strings. */
object AmfCharset {
    val charset: Charset = Charsets.UTF_8
}
