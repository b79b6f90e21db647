package uk.co.zenleza.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A lightweight serializer/deserializer for numbers, byte arrays, Strings
 * and Vectors.
 *
 * <p>Each type has an associated tag to identify it on the stream. In
 * addition, tag values below 0x80 carry integers in the ranges
 * [-32..31] (one byte), [-4096..4095] (two bytes) and
 * [-268435456..268435455] (four bytes).
 *
 * <p>This class is not thread safe.
 *
 * @see StreamWritable
 *
 */
public class ObjectStreamer {

    /**
     * Tags 0x00-0x7F carry integers in one, two or four bytes. Tags 0x80-0x85 mean null, byte
     * array, Vector, exception, UTF string and eight-byte long.
     */
    private DataOutputStream writer = null;
    private DataInputStream reader = null;
    private ByteArrayOutputStream buffer = null;

    public boolean debug = false;

    /**
     * Create a new ObjectStreamer but do not use any streams.
     * <p>Use when deserialising from and serialising to byte arrays.
     */
    public ObjectStreamer() {
    }

    /**
     * Use the provided output stream for output.
     *
     * @param theOutputStream an open output stream. If null then serialisation
     *                        output is stored in a ByteArrayOutputStream and
     *                        the resulting array of bytes is accessible via
     *                        <code>getOutputBytes()</code>.
     */
    public final void setOutput(DataOutputStream theOutputStream) {
        if (theOutputStream != null) {
            writer = theOutputStream;
        } else {
            // Each null call starts a fresh buffer and discards earlier serialised bytes.
            buffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(buffer);
        }
    }

    /**
     * Set the data input stream for deserialising objects.
     */
    public final void setInput(DataInputStream in) {
        reader = in;
    }

    /**
     * Deserialise objects from the given byte array instead of using
     * a stream.
     *
     * @param src a serialised byte array containing an object.
     */
    public final void setInputBytes(byte[] src) {
        this.setInput(
                new DataInputStream(
                        new ByteArrayInputStream(src)
                )
        );
    }

    public final byte[] getOutputBytes() {
        // Null unless output went to an internal buffer; otherwise a copy of all bytes written to
        // it.
        return (buffer != null) ? buffer.toByteArray() : null;
    }

    public final byte[] serialize(Object obj) {
        // Oversized byte arrays or Vectors raise StreamFormatException, which is caught here, so
        // the result is null.
        try {
            setOutput((DataOutputStream) null);

            writeObject(obj);

            return getOutputBytes();
        } catch (IOException e) {
        }

        return null;
    }

    // receiving - instance

    /**
     * @throws IOException any kind of underlying IO failure when reading from
     *                     associated data source.
     */
    public final Object readObject()
            throws IOException, ServerException {
        Object result;
        // Input must be set through setInput or setInputBytes first.
        int tag = reader.readUnsignedByte();


        // Compact integers always come back as Integer, so a Byte, Short or Long within the
        // four-byte range reads back as Integer.
        if ((tag & 0x80) == 0) {
            if ((tag & 0x40) == 0) {
                /* one byte integer */
                result = new Integer(tag - 32);
            } else if ((tag & 0x60) == 0x40) {
                /* two byte integer */
                result = new Integer(
                        (((tag & 0x1f) << 8)
                                + reader.readUnsignedByte()) - 4096
                );
            } else {
                /* four byte integer */
                int aVal = (tag & 0x1f) << 24;
                // Example: 5000 plus the 268435456 offset is sent as 0x70 0x00 0x13 0x88.
                aVal += reader.readUnsignedByte() << 16;
                aVal += reader.readUnsignedByte() << 8;
                aVal += reader.readUnsignedByte();

                result = new Integer(aVal - 268435456);
            }
        } else {
            result = readTagged(tag);
        }

        if (debug) {
            System.out.print("R:");
        }
        trace(result);

        return result;
    }

    protected Object readTagged(int tag)
            throws IOException, ServerException {
        switch (tag) {
            case 0x80:
                /* null reference */
                return null;
            case 0x81:
                /* byte array, length in the next two bytes */
                // Length is an unsigned short, 0 to 65535; readFully throws EOFException if the
                // data ends early.
                byte[] buf = new byte[reader.readUnsignedShort()];
                reader.readFully(buf);
                return buf;
            case 0x82:
                /* Vector, number of elements in the next byte */
                int nElem = reader.readUnsignedByte();
                // Count is one unsigned byte, at most 255; elements are read recursively.
                Vector result = new Vector(nElem);
                for (int i = 0; i < nElem; i += 1) {
                    result.addElement(readObject());
                }
                return result;
            case 0x83:
                /* exception code followed by its message */
                int eCode = readInt();
                // The exception is thrown rather than returned, so a Vector containing one aborts
                // the whole read.
                throw new ServerException(eCode, (String) readObject());
            case 0x84:
                return reader.readUTF();
            case 0x85:
                return new Long(reader.readLong());
            default:
                throw new StreamFormatException("unsupported object type: " + tag);
        }
    }

    public final int readInt()
            throws IOException, ServerException {
        // Values from the eight-byte form that lie outside int range are truncated by the cast.
        return (int) readLong();
    }

    public final long readLong()
            throws IOException, ServerException {
        // The next object must be an Integer or Long, or the cast fails.
        Object result = readObject();
        return ((result instanceof Integer) ? ((Integer) result).intValue() :
                ((Long) result).longValue());
    }

    // sending

    public void writeObject(Object obj)
            throws IOException {
        if (obj == null) {
            /* null reference */

            writeTag(0x80);

        } else if (obj instanceof Byte) {
            writeCompactLong(((Byte) obj).byteValue());

        } else if (obj instanceof Short) {
            writeCompactLong(((Short) obj).shortValue());

        } else if (obj instanceof Integer) {
            writeCompactLong(((Integer) obj).intValue());

        } else if (obj instanceof Long) {
            writeCompactLong(((Long) obj).longValue());

        } else if (obj instanceof StreamWritable) {
            /* supplied object is itself responsible for marshalling itself
             * into a stream
             */
            ((StreamWritable) obj).writeTo(this);

        } else if (obj instanceof byte[]) {
            byte[] buf;
            // The length is written as an unsigned short, hence the 65535 limit.
            if ((buf = (byte[]) obj).length <= 65535) {
                writeTag(0x81);
                writeShort(buf.length);
                writeBytes(buf);
            } else {
                throw new StreamFormatException(
                        "Unable to write > 65535 bytes m_in one go, try nesting"
                );
            }
        } else if (obj instanceof Throwable) {
            writeTag(0x83);
            // Non-server throwables are wrapped as ERR_EXCEPTION, and the detail's text is then
            // sent as a String.
            ServerException ne = ServerException.wrap(ServerException.ERR_EXCEPTION, (Throwable) obj);
            writeCompactLong(ne.getCode());
            writeObject(ne.getDetail().toString());
        } else if (obj instanceof Vector) {
            Vector v;
            int vSz;

            // The tag follows the size check, so a refused Vector leaves no bytes behind.
            if ((vSz = (v = (Vector) obj).size()) <= 255) {
                writeTag(0x82);
                writeTag(vSz);
                for (int i = 0; i < vSz; i += 1) {
                    // A failing element is replaced by its exception, or by that exception's text,
                    // so each counted slot still gets an entry.
                    try {
                        writeObject(v.elementAt(i));
                    } catch (Exception e) {
                        try {
                            writeObject(e);
                        } catch (Exception ee) {
                            writeObject(ee.toString());
                        }
                    }
                }
            } else {
                trace(v);
                throw new StreamFormatException(
                        "ObjectStreamer cannot process more than 255 objects m_in a single Vector, try nesting"
                );
            }
        } else {
            /* this has to be last - converts to a String object instead */
            // Readers get a String back, not the original type; writeUTF rejects text over 65535
            // encoded bytes.
            writeUTF(obj.toString());

            if (!(obj instanceof String)) {
                System.out.println("ObjectStreamer using String for class " + obj.getClass().getName());
            }
        }
    }

    public final void writeCompactLong(long value)
            throws IOException {
        if (value >= -32L && value < 32L) {
            // Example: 0 is sent as 0x20 and -32 as 0x00.
            writeTag((int) value + 32);
        } else if (value >= -4096L && value < 4096L) {
            // Example: -100 plus 4096 is 3996, sent as 0x4F 0x9C.
            value += 4096L;

            writeTag((byte) ((value >> 8) + 0x40));
            writeTag((byte) (value & 0xff));
        } else if (value >= -268435456L && value < 268435456L) {
            value += 268435456L;

            // The offset value fits in 29 bits, so this tag falls in 0x60-0x7F.
            writeTag((byte) ((value >> 24) + 0x60));
            writeTag((byte) ((value >> 16) & 0xff));
            writeTag((byte) ((value >> 8) & 0xff));
            writeTag((byte) (value & 0xff));
        } else {
            /* full eight byte long */
            writeTag(0x85);
            // Values outside -268435456..268435455 use tag 0x85 followed by eight big-endian
            // bytes.
            writeRawLong(value);
        }
    }

    protected final void writeTag(int tagval)
            throws IOException {
        trace(Integer.toHexString(tagval));
        writer.writeByte(tagval);
    }

    private void writeShort(int val)
            throws IOException {
        trace(Integer.toHexString(val));
        writer.writeShort(val);
    }

    private void writeRawLong(long val)
            throws IOException {
        trace(Integer.toHexString((int) val >> 16));
        trace(Integer.toHexString((int) (val & 0xFFFF)));
        writer.writeLong(val);
    }

    public final void writeUTF(String value)
            throws IOException {
        // Tagged like any object, so readObject gives back the same String, or null.
        if (value == null) {
            writeTag(0x80);
            return;
        }
        writeTag(0x84);
        trace(value);
        writer.writeUTF(value);
    }

    private void writeBytes(byte[] value)
            throws IOException {
        trace("Byte array length: " + value.length);
        writer.write(value);
    }

    private void trace(Object obj) {
        if (debug) {
            System.out.println("" + obj);
        }
    }
}
