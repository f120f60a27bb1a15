/*
 * Checks the AMF value classes by writing each one, marker byte first, into a byte array and
 * reading it back through readValue. encode and decode are the two halves of every round trip, and
 * decode also asserts that the whole input was consumed, so a reader that stops short fails. The
 * tests pin exact byte layouts, the size each value reports, and which exception each kind of
 * unreadable input raises.
 */
package amf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AmfValueTest {

    private static byte[] encode(AmfValue value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The marker and the body are written by separate calls, and size() counts only the body;
        // that is why the checks below compare against size() + 1.
        value.writeMarker(out);
        value.write(out);
        return out.toByteArray();
    }

    private static AmfValue decode(byte[] data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        AmfValue value = AmfValueKt.readValue(in);
        // Catches a reader that returns a value while leaving trailing bytes unread.
        assertEquals("bytes left unread", 0, in.available());
        return value;
    }

    @Test
    public void eachTypeWrittenThenReadBack() throws IOException {
        // 40000 is above 32767, so the string's two-byte length has its top bit set, and the round
        // trip holds only if that length is read as unsigned.
        char[] big = new char[40000];
        Arrays.fill(big, 'x');
        List<AmfValue> values = Arrays.asList(new AmfString("héllo"), new AmfString(new String(big)),
                new AmfUndefined(), new AmfUnsupported(), new AmfXmlDocument("<a>ü</a>"),
                new AmfLongString("long"), new AmfObjectEnd(),
                new AmfStrictArray(new ArrayList<>(Arrays.asList(new AmfString("s")))));
        for (AmfValue value : values) {
            byte[] data = encode(value);
            assertEquals(value.type().getCode(), data[0]);
            // For example, AmfXmlDocument("abc") is 1 marker byte + 4 length bytes + 3 content
            // bytes = 8 bytes, so its size is 7.
            assertEquals(value.toString(), value.size() + 1, data.length);
            AmfValue back = decode(data);
            assertEquals(value.getClass(), back.getClass());
            // The values have no equals method to compare, so toString and size stand in as the
            // equality check.
            assertEquals(value.toString(), back.toString());
            assertEquals(value.size(), back.size());
        }
        assertArrayEquals(new byte[]{0x0F, 0, 0, 0, 3, 'a', 'b', 'c'}, encode(new AmfXmlDocument("abc")));
    }

    @Test
    public void stringGivenANewValueWritesItsLength() throws IOException {
        AmfString value = new AmfString("ab");
        value.setValue("héllo");
        // "é" takes two UTF-8 bytes, so the length written is 6, not the 5 characters, and size is
        // 2 length bytes + 6 = 8. setValue fully replaces "ab".
        assertArrayEquals(new byte[]{2, 0, 6, 'h', (byte) 0xC3, (byte) 0xA9, 'l', 'l', 'o'}, encode(value));
        assertEquals(8, value.size());
    }

    @Test
    public void objectEndMatchesOnlyItsMarker() throws IOException {
        // Marker 9, followed by the three-byte body 0, 0, 9.
        assertArrayEquals(new byte[]{9, 0, 0, 9}, encode(new AmfObjectEnd()));
        assertTrue(((AmfObjectEnd) decode(new byte[]{9, 0, 0, 9})).getMatched());
        // A wrong end is recorded, not thrown.
        assertFalse(((AmfObjectEnd) decode(new byte[]{9, 0, 1, 9})).getMatched());
    }

    @Test
    public void strictArrayOfMixedValues() throws IOException {
        AmfStrictArray array = new AmfStrictArray(new ArrayList<>(Arrays.asList(
                new AmfString("ab"), new AmfUndefined(), new AmfLongString("c"), new AmfObjectEnd())));
        byte[] data = encode(array);
        // Trace: 0x0A then a count of 4 in 4 bytes; "ab" as 2,0,2,'a','b'; Undefined as the bare
        // marker 6; "c" as 0x0C with a 4-byte length of 1; the end as 9,0,0,9. That is 21 bytes in
        // total.
        assertArrayEquals(new byte[]{0x0A, 0, 0, 0, 4, 2, 0, 2, 'a', 'b', 6, 0x0C, 0, 0, 0, 1, 'c', 9, 0, 0, 9}, data);
        AmfStrictArray back = (AmfStrictArray) decode(data);
        assertEquals(array.size(), back.size());
        assertEquals(array.toString(), back.toString());
        // The end nested inside the array is still checked against its marker when read back.
        assertTrue(((AmfObjectEnd) back.getItems().get(3)).getMatched());
    }

    @Test
    public void unreadableInputFails() {
        // 0x00 (number) is not a type built here.
        assertThrows(IOException.class, () -> decode(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0}));
        // Not even a marker byte.
        assertThrows(EOFException.class, () -> decode(new byte[]{}));
        // The string declares 5 bytes but only 2 follow.
        assertThrows(EOFException.class, () -> decode(new byte[]{2, 0, 5, 'a', 'b'}));
        // The count is 2 but only one Undefined item follows, so reading the second marker hits
        // the end of the input.
        assertThrows(EOFException.class, () -> decode(new byte[]{0x0A, 0, 0, 0, 2, 6}));
    }
}
