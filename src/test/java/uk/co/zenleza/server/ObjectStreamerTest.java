/*
 * Round-trips values through ObjectStreamer: bytes writes one object into memory and returns the
 * bytes, and back reads one object from them. The tests fix the compact integer sizes and exact
 * bytes, the tagged forms of null, strings, byte arrays and vectors, the rethrowing of a
 * ServerException, and the refusal of oversized or unknown data.
 */
package uk.co.zenleza.server;

import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ObjectStreamerTest
{
    private static byte[] bytes(Object value) throws Exception
    {
        ObjectStreamer out = new ObjectStreamer();
        // With a null output, the written bytes are kept for getOutputBytes.
        out.setOutput((DataOutputStream) null);
        out.writeObject(value);
        return out.getOutputBytes();
    }

    private static Object back(byte[] data) throws Exception
    {
        ObjectStreamer in = new ObjectStreamer();
        in.setInputBytes(data);
        return in.readObject();
    }

    @Test
    public void compactIntegersTakeOneTwoFourOrNineBytesAtTheirBounds() throws Exception
    {
        long[] values = {-32, 31, -33, 32, -4096, 4095, -4097, 4096, -268435456, 268435455,
                         -268435457, 268435456, Long.MIN_VALUE, Long.MAX_VALUE};
        // Each value sits on the edge of a size band: -32..31 takes one byte, -4096..4095 two,
        // -268435456..268435455 four, and anything wider nine.
        int[] sizes = {1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 9, 9, 9, 9};
        for (int i = 0; i < values.length; i++)
        {
            byte[] data = bytes(new Long(values[i]));
            assertEquals("size of " + values[i], sizes[i], data.length);
            ObjectStreamer in = new ObjectStreamer();
            in.setInputBytes(data);
            assertEquals(values[i], in.readLong());
        }
        // The expected bytes fit a biased form: 0 is 0x20, 32 above the low bound -32; -100 is
        // 0x4f9c, that is 0x4000 plus -100+4096; 5000 is 0x70001388, that is 0x60000000 plus
        // 5000+268435456.
        assertArrayEquals(new byte[] {0x20}, bytes(new Integer(0)));
        assertArrayEquals(new byte[] {0x4f, (byte) 0x9c}, bytes(new Integer(-100)));
        assertArrayEquals(new byte[] {0x70, 0x00, 0x13, (byte) 0x88}, bytes(new Integer(5000)));
        // A Byte reads back as an Integer, so equality is checked against Integer 7.
        assertEquals(new Integer(7), back(bytes(new Byte((byte) 7))));
    }

    @Test
    public void taggedObjectsComeBackAsWritten() throws Exception
    {
        // Null is the lone tag byte 0x80; a string or byte array carries its tag, a two-byte
        // length, then its content.
        assertArrayEquals(new byte[] {(byte) 0x80}, bytes(null));
        assertArrayEquals(new byte[] {(byte) 0x84, 0, 2, 'h', 'i'}, bytes("hi"));
        assertArrayEquals(new byte[] {(byte) 0x81, 0, 2, 5, 6}, bytes(new byte[] {5, 6}));
        Vector vector = new Vector();
        vector.addElement("a");
        vector.addElement(null);
        vector.addElement(new Integer(-1));
        assertEquals(vector, back(bytes(vector)));
        // A StringBuffer is read back as a String.
        assertEquals("3", back(bytes(new StringBuffer("3"))));

        ObjectStreamer out = new ObjectStreamer();
        out.setOutput((DataOutputStream) null);
        // Strings put with writeUTF, null included, come back through readObject.
        out.writeUTF(null);
        out.writeUTF("text");
        ObjectStreamer in = new ObjectStreamer();
        in.setInputBytes(out.getOutputBytes());
        assertNull(in.readObject());
        assertEquals("text", in.readObject());
    }

    @Test
    public void anExceptionIsRethrownWithItsCode() throws Exception
    {
        try
        {
            back(bytes(new ServerException(10005, "bob2")));
            fail();
        }
        catch (ServerException e)
        {
            assertEquals(10005, e.getCode());
            assertEquals("bob2", e.getDetail());
            assertEquals("bob2", e.getMessage());
        }
    }

    @Test
    public void oversizedAndUnknownDataAreRefused() throws Exception
    {
        Vector big = new Vector();
        big.setSize(256);
        // serialize gives null for 256 vector elements and for 65536 bytes, one more than a
        // two-byte length can hold.
        assertNull(new ObjectStreamer().serialize(big));
        assertNull(new ObjectStreamer().serialize(new byte[65536]));
        Vector outer = new Vector();
        outer.addElement(big);
        // Nested inside another vector, the oversized vector makes the round trip end in a
        // ServerException coded ERR_EXCEPTION.
        try
        {
            back(bytes(outer));
            fail();
        }
        catch (ServerException e)
        {
            assertEquals(ServerException.ERR_EXCEPTION, e.getCode());
        }
        try
        {
            // An unrecognised tag is refused, with its value given in decimal, so 0x86 is reported
            // as 134.
            back(new byte[] {(byte) 0x86});
            fail();
        }
        catch (StreamFormatException e)
        {
            assertEquals("unsupported object type: 134", e.getMessage());
        }
    }
}
