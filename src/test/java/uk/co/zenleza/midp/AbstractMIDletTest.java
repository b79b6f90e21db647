/*
 * Checks that AbstractMIDlet.checkHeader builds a fresh 100-byte record header, returns a current
 * one unchanged and rewrites an older layout, and that ResponseDecoder.checkCode refuses a wrong
 * code with the message "Code Incorrect".
 */
package uk.co.zenleza.midp;

import org.junit.Test;

import com.fenverel.midp.ResponseDecoder;
import com.fenverel.midp.qm.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AbstractMIDletTest
{
    @Test
    public void theRecordHeaderIsMadeUpgradedOrKept() throws Exception
    {
        AbstractMIDlet midlet = Phone.start().midlet();
        long before = System.currentTimeMillis();
        // A null header makes a new one: byte 0 holds 118, bytes 1–2 hold 2, and the eight bytes
        // at offset 3 hold a time no earlier than before.
        byte[] made = midlet.checkHeader(null);
        assertEquals(100, made.length);
        assertEquals(118, AbstractMIDlet.readLong(made, 0, 1));
        assertEquals(2, AbstractMIDlet.readLong(made, 1, 2));
        assertTrue(AbstractMIDlet.readLong(made, 3, 8) >= before);

        // Comparing against a clone keeps the expected bytes apart from whatever checkHeader does
        // to its argument.
        byte[] kept = (byte[]) made.clone();
        assertArrayEquals(made, midlet.checkHeader(kept));

        // Filling with 1 to 100 makes each old position traceable: old[3] at upgraded[6] and
        // old[96] at upgraded[99] show the content moved three places on, while offsets 29 to 39
        // take new values.
        byte[] old = new byte[100];
        for (int i = 0; i < old.length; i++) old[i] = (byte) (i + 1);
        byte[] upgraded = midlet.checkHeader((byte[]) old.clone());
        assertEquals(118, AbstractMIDlet.readLong(upgraded, 0, 1));
        assertEquals(2, AbstractMIDlet.readLong(upgraded, 1, 2));
        assertEquals(old[3], upgraded[6]);
        assertEquals(0, AbstractMIDlet.readLong(upgraded, 29, 2));
        assertEquals(0, AbstractMIDlet.readLong(upgraded, 31, 4));
        assertEquals(1, upgraded[35]);
        assertEquals(0, AbstractMIDlet.readLong(upgraded, 36, 4));
        assertEquals(old[96], upgraded[99]);
    }

    @Test
    public void aWrongEngineerCodeIsRefused() throws Exception
    {
        try
        {
            new ResponseDecoder().checkCode("com.fenverel.midp.qm.AnalyserQM", "123456", "hdhd hdhdhd");
            fail();
        }
        catch (Exception e)
        {
            assertEquals("Code Incorrect", e.getMessage());
        }
    }
}
