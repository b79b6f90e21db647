/*
 * Holds one user's session: user id and name, site, position in the quiz, quiz set id, an alarm
 * time and a custom value. writeTo packs the fields into an inner QmObjectStream, pads the bytes
 * to at least 32 and writes them as one byte-array object; the stream constructor reads that byte
 * array back and reads the fields in the same order. Records of versions 3 to 8 are accepted, and
 * fields added in later versions keep their defaults when an older record is read.
 */
package com.fenverel.midp.qm;

import java.io.DataOutputStream;
import java.io.IOException;

import com.fenverel.server.qm.QmObjectStream;
import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.StreamWritable;

/**
 * Persistent session record: user, question position, alarm time
 * and custom flags.
 */
final public class ScoreRecord
    implements StreamWritable
{
    /**
     * Written into each record, and the highest version the reading constructor accepts.
     */
    final private static int VERSION = 8;

    /**
     * -1 until the user is registered; the trivia upload registers the user when it sees -1.
     */
    private int userId = -1;
    private String siteName,
            userName;

    /**
     * Position within the quiz order saved by the question canvas, -1 when unset.
     */
    private int questionId = -1;
    private int quizSetId = -1;
    private long alarmTime = 0;

    /**
     * Opaque here; the trivia midlet keeps an Integer of flags in it.
     */
    private Object custom;

    public ScoreRecord()
    {
    }

    public final String toString()
    {
        return "CR SiteName:" + siteName + ","
               + "UserID:" + userId + ","
               + "UserName:" + userName + ","
               + "QSID:" + quizSetId + "," + "QID:"
               + questionId + "," + "Alarm:" + alarmTime
               + ","
               + "Custom:" + custom;
    }

    /**
     * Construct persistent record from a stored session
     * record
     */
    public ScoreRecord(ObjectStreamer objectReader)
        throws Exception
    {
        ObjectStreamer recordReader;

        recordReader = new QmObjectStream();
        recordReader.setInputBytes((byte[]) objectReader
                                   .readObject());

        // Version 3 has only the three ids; 4 adds the alarm time, 6 the user name, 7 the custom
        // value and 8 the site name.
        final int version = recordReader.readInt();
        if (version <= 2 || version > VERSION)
        {
            throw new Exception("Incompatible record format: "
                                + version);
        }

        userId = recordReader.readInt();
        questionId = recordReader.readInt();
        quizSetId = recordReader.readInt();

        if (version > 3)
        {
            alarmTime = recordReader.readLong();
        }

        if (version > 5)
        {
            userName = (String) recordReader.readObject();
        }

        if (version > 6)
        {
            custom = recordReader.readObject();
        }

        if (version > 7)
        {
            siteName = (String) recordReader.readObject();
        }
    }

    /**
     * Writes the record to the given stream, padded to at least 32 bytes.
     */
    public final void writeTo(ObjectStreamer objectWriter)
        throws IOException
    {
        try
        {
            ObjectStreamer recordWriter = new QmObjectStream();
            recordWriter.setOutput((DataOutputStream) null);

            // Fields go out in the order the reading constructor expects, always marked as the
            // current version.
            recordWriter.writeCompactLong(VERSION);

            recordWriter.writeCompactLong(userId);
            recordWriter.writeCompactLong(questionId);
            recordWriter.writeCompactLong(quizSetId);
            recordWriter.writeCompactLong(alarmTime);

            recordWriter.writeUTF(userName);
            recordWriter.writeObject(custom);
            recordWriter.writeUTF(siteName);

            // Force record to be at least a certain length
            byte[] outputData = recordWriter.getOutputBytes();
            int len = outputData.length;
            // Short output is copied into a 32 byte array, e.g. 20 bytes gain 12 zero bytes;
            // reading stops after the last field, so the padding is never read.
            if (len < 32)
            {
                byte[] tmpBytes = outputData;
                outputData = new byte[32];
                System.arraycopy(tmpBytes, 0, outputData, 0, len);
            }

            objectWriter.writeObject(outputData);
        }
        catch (Exception e)
        {
            // Any failure surfaces as an IOException carrying the original exception's text.
            throw new IOException(e.toString());
        }
    }

    public final String getSiteName()
    {
        return siteName;
    }

    public final int getUserId()
    {
        return userId;
    }

    public final void setQuestionId(int i)
    {
        questionId = i;
    }

    public final int getQuestionId()
    {
        return questionId;
    }

    public final void setQuizSetId(int i)
    {
        this.quizSetId = i;
    }

    public final int getQuizSetId()
    {
        return quizSetId;
    }

    public final void setAlarmTime(long wakeTime)
    {
        this.alarmTime = wakeTime;
    }

    public final long getAlarmTime()
    {
        return alarmTime;
    }

    public final void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }

    public final void setUserId(int uid)
    {
        this.userId = uid;
    }

    public final void setUserName(String username)
    {
        this.userName = username;
    }

    public final String getUserName()
    {
        return userName;
    }

    public final Object getCustom()
    {
        return custom;
    }

    public final void setCustom(Object custom)
    {
        this.custom = custom;
    }
}
