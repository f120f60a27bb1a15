/*
 * Stands for the unsupported type with an empty body, so size is zero and read and write move no
 * bytes.
 */
package amf

import java.io.InputStream
import java.io.OutputStream

class AmfUnsupported : AmfValue() {
    override fun size(): Int {
        return 0
    }

    override fun type(): AmfType {
        return AmfType.UNSUPPORTED
    }

    override fun read(input: InputStream) {
    }

    override fun write(output: OutputStream) {
    }

    override fun toString(): String {
        return "AmfUnsupported"
    }
}
