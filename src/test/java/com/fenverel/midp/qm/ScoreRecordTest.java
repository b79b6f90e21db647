/*
 * Round-trips ScoreRecord through QmObjectStream: serialize writes the record, and ScoreRecord's
 * reading constructor takes it back from a streamer holding those bytes. The records are compared
 * by toString, which lists every field.
 */
package com.fenverel.midp.qm;

import java.io.DataOutputStream;

import org.junit.Test;

import com.fenverel.server.qm.QmObjectStream;
import uk.co.zenleza.server.ObjectStreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ScoreRecordTest
{
    private static ObjectStreamer reader(byte[] data)
    {
        ObjectStreamer in = new QmObjectStream();
        in.setInputBytes(data);
        return in;
    }

    @Test
    public void aSessionComesBackWithItsNullNamesAndItsFields() throws Exception
    {
        ScoreRecord session = new ScoreRecord();
        session.setCustom(new Integer(1));
        byte[] data = new QmObjectStream().serialize(session);
        // A new record with only Custom set takes 35 bytes, and any change to the format moves
        // this count.
        assertEquals(35, data.length);
        // A fresh record has ids of -1 and an alarm of 0, and its unset names come back as null.
        assertEquals("CR SiteName:null,UserID:-1,UserName:null,QSID:-1,QID:-1,Alarm:0,Custom:1",
                     new ScoreRecord(reader(data)).toString());

        session.setUserId(300);
        session.setUserName("Ann");
        session.setSiteName("qm.example");
        session.setQuizSetId(20);
        session.setQuestionId(4);
        session.setAlarmTime(1797542400000L);
        assertEquals(session.toString(), new ScoreRecord(reader(new QmObjectStream().serialize(session))).toString());
    }

    @Test
    public void anUnknownRecordVersionIsRefused() throws Exception
    {
        ObjectStreamer fields = new QmObjectStream();
        // The output here is null, and the written bytes are fetched below with getOutputBytes.
        fields.setOutput((DataOutputStream) null);
        fields.writeCompactLong(9);
        try
        {
            // The lone version field of 9 is wrapped as a serialized byte array, which ScoreRecord
            // reads and refuses by its version.
            new ScoreRecord(reader(new QmObjectStream().serialize(fields.getOutputBytes())));
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().equals("Incompatible record format: 9"));
        }
    }
}
