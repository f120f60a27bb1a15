package amf

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * One AMF0 value. size, read and write cover the payload only; the type marker byte is written by
 * writeMarker and read by readValue.
 */
abstract class AmfValue {
    abstract fun size(): Int

    abstract fun type(): AmfType

    abstract fun read(input: InputStream)

    abstract fun write(output: OutputStream)

    fun writeMarker(output: OutputStream) {
        output.write(type().code.toInt())
    }
}

/**
 * Reads a type marker and the payload after it.
 */
fun readValue(input: InputStream): AmfValue {
    val marker = input.read()
    if (marker == -1) throw EOFException("End of stream before an AMF marker")
    val value = when (AmfType.values().find { it.code == marker.toByte() }) {
        AmfType.STRING -> AmfString()
        AmfType.UNDEFINED -> AmfUndefined()
        AmfType.OBJECT_END -> AmfObjectEnd()
        AmfType.STRICT_ARRAY -> AmfStrictArray()
        AmfType.LONG_STRING -> AmfLongString()
        AmfType.UNSUPPORTED -> AmfUnsupported()
        AmfType.XML_DOCUMENT -> AmfXmlDocument()
        null -> throw IOException("Unknown AMF marker 0x%02X".format(marker))
    }
    value.read(input)
    return value
}
