/*
 * Reads and writes the three-byte object-end sequence: two zero bytes followed by the OBJECT_END
 * type code.
 */
package amf

import binary.readFully
import java.io.InputStream
import java.io.OutputStream

class AmfObjectEnd(var matched: Boolean = false) : AmfValue() {
    private val endMarker = byteArrayOf(0, 0, type().code)
    override fun size(): Int {
        return endMarker.size
    }

    override fun type(): AmfType {
        return AmfType.OBJECT_END
    }

    override fun read(input: InputStream) {
        val data = ByteArray(size())
        readFully(input, data)
        // A mismatch only sets matched to false instead of throwing, so the caller must check it.
        matched = data.contentEquals(endMarker)
    }

    override fun write(output: OutputStream) {
        output.write(endMarker)
    }

    override fun toString(): String {
        return "AmfObjectEnd"
    }
}
