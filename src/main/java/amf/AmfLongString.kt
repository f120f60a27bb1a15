package amf

import binary.readFully
import binary.readInt32
import binary.writeInt32
import text.AmfCharset
import java.io.InputStream
import java.io.OutputStream

/**
 * The AMF0 long string: a 4-byte length, then the UTF-8 bytes.
 */
open class AmfLongString(var value: String = "") : AmfValue() {
    override fun size(): Int {
        return 4 + value.toByteArray(AmfCharset.charset).size
    }

    override fun type(): AmfType {
        return AmfType.LONG_STRING
    }

    override fun read(input: InputStream) {
        val data = ByteArray(readInt32(input))
        readFully(input, data)
        value = String(data, AmfCharset.charset)
    }

    override fun write(output: OutputStream) {
        val data = value.toByteArray(AmfCharset.charset)
        writeInt32(output, data.size)
        output.write(data)
    }

    override fun toString(): String {
        return "AmfLongString value: $value"
    }
}
