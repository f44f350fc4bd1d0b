/*
 * Reads bytes, little-endian shorts and ints from a stream. Every read that cannot be completed
 * throws EOFException.
 */
package com.jalbetix.ota.util;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Reads little-endian values from a stream; a read past the end throws EOFException.
 */
public class AWDataReader {
    public InputStream _is;

    public AWDataReader(InputStream is) {
        _is = is;
    }

    public byte ReadByte() throws Exception {
        int v = _is.read();
        if (v < 0) throw new EOFException("end of data");
        return (byte) v;
    }

    public byte[] ReadBytes(int count) throws Exception {
        byte[] rs = new byte[count];
        int done = 0;
        while (done < count) {
            // read may return fewer bytes than asked, so the loop keeps going until count bytes
            // arrive. ReadBytes(0) returns an empty array.
            int n = _is.read(rs, done, count - done);
            if (n < 0) throw new EOFException("end of data");
            done += n;
        }
        return rs;
    }

    public short ReadInt16() throws Exception {
        return BitConverter.ToInt16(ReadBytes(2), 0);
    }

    public int ReadInt32() throws Exception {
        return BitConverter.ToInt32(ReadBytes(4), 0);
    }

    public boolean isEOF() throws Exception {
        // available() only counts bytes readable without blocking. For a ByteArrayInputStream,
        // that count is exactly what is left.
        return _is.available() <= 0;
    }
}
