/*
 * Encodes an ordered list of values as a 32-bit item count followed by each item's type marker and
 * body. size reports that byte length, not counting this array's own marker.
 */
package amf

import binary.readInt32
import binary.writeInt32
import java.io.InputStream
import java.io.OutputStream

class AmfStrictArray(val items: MutableList<AmfValue> = mutableListOf()) : AmfValue() {
    private var encodedSize: Int = 0

    init {
        // 4 bytes for the item count, then each item with its type marker byte
        encodedSize += 4
        for (item in items) {
            encodedSize += item.size() + 1
        }
    }

    override fun size(): Int {
        return encodedSize
    }

    override fun type(): AmfType {
        return AmfType.STRICT_ARRAY
    }

    /**
     * Any current items are replaced, and the size is rebuilt from what is actually read: two
     * strings "a" and "bc" give 4 + (3 + 1) + (4 + 1) = 13.
     */
    override fun read(input: InputStream) {
        items.clear()
        encodedSize = 0
        val dataSize = readInt32(input)
        encodedSize += 4
        for (i in 0 until dataSize) {
            val value = readValue(input)
            encodedSize += value.size() + 1
            items.add(value)
        }
    }

    override fun write(output: OutputStream) {
        writeInt32(output, items.size)
        for (item in items) {
            item.writeMarker(output)
            item.write(output)
        }
    }

    override fun toString(): String {
        return "AmfStrictArray items: ${items.toTypedArray().contentToString()}"
    }
}
