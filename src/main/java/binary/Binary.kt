package binary

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/** Big-endian reads and writes of the AMF values. */
fun readFully(input: InputStream, data: ByteArray) {
    var offset = 0
    while (offset < data.size) {
        val read = input.read(data, offset, data.size - offset)
        if (read == -1) throw EOFException("Expected ${data.size} bytes, got $offset")
        offset += read
    }
}

fun readUInt16(input: InputStream): Int {
    val data = ByteArray(2)
    readFully(input, data)
    return (data[0].toInt() and 0xFF shl 8) or (data[1].toInt() and 0xFF)
}

fun writeUInt16(output: OutputStream, value: Int) {
    output.write(value ushr 8 and 0xFF)
    output.write(value and 0xFF)
}

fun readInt32(input: InputStream): Int {
    val data = ByteArray(4)
    readFully(input, data)
    return (data[0].toInt() and 0xFF shl 24) or (data[1].toInt() and 0xFF shl 16) or
        (data[2].toInt() and 0xFF shl 8) or (data[3].toInt() and 0xFF)
}

fun writeInt32(output: OutputStream, value: Int) {
    writeUInt16(output, value ushr 16)
    writeUInt16(output, value)
}
