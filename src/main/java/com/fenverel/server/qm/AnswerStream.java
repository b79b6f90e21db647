package com.fenverel.server.qm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.StreamWritable;

public final class AnswerStream extends ByteArrayOutputStream implements StreamWritable
{
	/**
	 * A lastYear of -1 means no time has been written yet, so the first update writes all six time
	 * fields.
	 */
	private int lastYear = -1;
	private int lastMonth;
	private int lastDate;
	private int lastHour;
	private int lastMinute;
	private int lastSecond;

	private int currentYear;
	private int currentMonth;
	private int currentDate;
	private int currentHour;
	private int currentMinute;
	private int currentSecond;

	/**
	 * This class manages the replies made by a user while a quiz is in progress.
	 * The byte[] constructor is used to continue an existing stream.
	 */
	
    public AnswerStream()
    {
    	super(1000);
    }
	
	public AnswerStream(byte oldAnswers[])
	{
		this();
		if ((oldAnswers != null) && (oldAnswers.length != 0))
     		write(oldAnswers, 0, oldAnswers.length);
		// A continued stream keeps the old bytes and then appends marker 0xef followed by a full
		// time stamp.
		writeHeader(0xef); // 239
	}
	
	/**
	 * Each of these writes one field of the current time as 0x80 + value
	 * and remembers it as the last written value.
	 */
	 
	private void writeSecond()
	{
		writeByte(0x80 + currentSecond);
		lastSecond = currentSecond;
	}
	
	private void writeMinute()
	{
		writeByte(0x80 + currentMinute);
		lastMinute = currentMinute;
	}
	
	private void writeHour()
	{
		writeByte(0x80 + currentHour);
		lastHour = currentHour;
	}
	
	private void writeDate()
	{
		writeByte(0x80 + currentDate);
		lastDate = currentDate;
	}
	
	private void writeMonth()
	{
		writeByte(0x80 + currentMonth);
		lastMonth = currentMonth;
	}
	
	private void writeYear()
	{
		writeByte(0x80 + currentYear);
		lastYear = currentYear;
	}
	
	private void updateTimestamp()
	{
		Calendar now = Calendar.getInstance();
		currentYear = (now.get(Calendar.YEAR) % 100); // two-digit year
		currentMonth = now.get(Calendar.MONTH) + 1; // month 1..12
		currentDate = now.get(Calendar.DAY_OF_MONTH);
		currentHour = now.get(Calendar.HOUR_OF_DAY);
		currentMinute = now.get(Calendar.MINUTE);
		currentSecond = now.get(Calendar.SECOND);
		
		// Fields are written from the smallest unit up to the largest one that changed. If the
		// minute changed but not the hour, two bytes follow: 0x80+second, then 0x80+minute. If
		// nothing changed, no time bytes are written.
		if ((lastYear < 0) || ((lastYear < 0) || (lastYear > 99)) || (lastYear != currentYear))
		{
			writeSecond();
			writeMinute();
			writeHour();
			writeDate();
			writeMonth();
			writeYear();
		}
		else if (lastMonth != currentMonth)
		{
			writeSecond();
			writeMinute();
			writeHour();
			writeDate();
			writeMonth();
		}
		else if (lastDate != currentDate)
		{
			writeSecond();
			writeMinute();
			writeHour();
			writeDate();
		}
		else if (lastHour != currentHour)
		{
			writeSecond();
			writeMinute();
			writeHour();
		}
		else if (lastMinute != currentMinute)
		{
			writeSecond();
			writeMinute();
		}
		else if (lastSecond != currentSecond)
			writeSecond();
	}
	
	/**
	 * Write a byte.
	 */
	 
	private void writeByte(int value)
	{
		write(value);
	}
	
	/**
	 * Write the answer to a question as a single encoded byte,
	 * followed by the changed parts of the time stamp.
	 */
	 
	public final void writeAnswer(int value)
	{
		// Digits '0'..'9' become 'd'..'m', '#' becomes 'n', '*' becomes 'o', and anything else
		// non-negative becomes 0xe5. These codes stay clear of the time bytes, which lie in
		// 0x80..0xe3.
		int wrote = 0xe5; // 229
		if (value < 0)
			wrote = 0x80 + value;
		else if ((value >= '0') && (value <= '9'))
			wrote = '4' + value;
		else if (value == '#')
			wrote = 'n'; // n: no answer same as #
		else if (value == '*')
			wrote = 'o'; // o: same as *
		writeByte(wrote);
		updateTimestamp();
	}
	
	/**
	 * Write a marker byte followed by the time stamp.
	 */
	 
	private void writeHeader(int value)
	{
		writeByte(value);
		updateTimestamp();
	}
	
	/**
	 * Write a flag to the stream
	 */
	
	public final void writeFlag(int value)
	{
		int wrote = 0xe6; // 230
		// Flags 1..8 become 0xf1..0xf8; any other value becomes 0xe6.
		if ((value >= 1) && (value <= 8))
			wrote = 0xf0 + value;
		writeByte(wrote);
		updateTimestamp();
	}

    public final void writeTo(ObjectStreamer outputFile)
        throws IOException
    {
    	// The whole buffer is written as a single byte-array object.
    	byte stream[] = toByteArray();
    	outputFile.writeObject(stream);
    	return;
    }
}
