/*
 * Turns a string into zlib-deflated bytes and back, and formats a byte range as lowercase hex. The
 * methods share no state: each call makes and ends its own Deflater or Inflater and moves data
 * through a 1024-byte chunk buffer into a growing output stream.
 */
package com.siemens.c2x.xfer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflates and inflates the JSON text of gz frames and datagrams (zlib format), and prints bytes
 * as hex.
 */
public class ByteArrayUtils
{
    /**
     * Deflates the UTF-8 bytes of the string.
     */
    public static byte[] compress(String text)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        // finish() must come before the loop: without it deflate() keeps waiting for more input,
        // finished() never turns true, and the loop never ends.
        deflater.finish();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];

        // Each pass copies at most 1024 deflated bytes, so output of any length comes out over
        // several passes.
        while (!deflater.finished()) {
            int count = deflater.deflate(data);
            outputStream.write(data, 0, count);
        }
        // end() releases the deflater's native memory at once, rather than waiting for garbage
        // collection.
        deflater.end();

        return outputStream.toByteArray();
    }

    /**
     * Inflates length bytes from offset on back to a UTF-8 string. Data that is not deflated, or
     * is cut short, throws DataFormatException.
     */
    public static String decompress(byte[] buf, int offset, int length) throws DataFormatException
    {
        Inflater inflater = new Inflater();
        inflater.setInput(buf, offset, length);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];

        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(data);
                // No output and no input left: the data ends before the deflate stream does.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete deflate data");
                }
                outputStream.write(data, 0, count);
            }
        }
        finally {
            // In finally, so the inflater is ended even when bad data throws.
            inflater.end();
        }

        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Two hex digits for each byte from offset on.
     */
    public static String byteArrayToHex(byte[] buf, int offset, int length)
    {
        // The end index is exclusive, so offset 2 and length 3 format bytes 2 to 4 as six hex
        // digits.
        return HexFormat.of().formatHex(buf, offset, offset + length);
    }
}
