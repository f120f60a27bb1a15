/*
 * Holds a string encoded as an unsigned 16-bit byte count followed by its bytes in AmfCharset's
 * charset, and size covers both.
 */
package amf

import text.AmfCharset
import binary.readFully
import binary.readUInt16
import binary.writeUInt16
import java.io.InputStream
import java.io.OutputStream

class AmfString(value: String = "") : AmfValue() {
    // Includes the 2-byte length prefix
    private var encodedLength: Int

    // A new value brings its own length, so write's prefix matches the bytes it writes.
    var value: String = value
        set(value) {
            field = value
            encodedLength = 2 + value.toByteArray(AmfCharset.charset).size
        }

    /**
     * The setter does not run for the constructor argument, so the length is computed here as
     * well: "abc" gives 2 + 3 = 5.
     */
    init {
        val data = value.toByteArray(AmfCharset.charset)
        encodedLength = 2 + data.size
    }

    override fun size(): Int {
        return encodedLength
    }

    override fun type(): AmfType {
        return AmfType.STRING
    }

    override fun read(input: InputStream) {
        val dataSize = readUInt16(input)
        encodedLength = dataSize

        val data = ByteArray(dataSize)
        encodedLength += 2
        readFully(input, data)
        // This assignment goes through the setter, which recomputes encodedLength from the decoded
        // text after the lines above have set it.
        value = String(data, AmfCharset.charset)
    }

    override fun write(output: OutputStream) {
        writeUInt16(output, encodedLength - 2)
        val data = value.toByteArray(AmfCharset.charset)
        output.write(data)
    }

    override fun toString(): String {
        return "AmfString value: $value"
    }
}
