/*
 * Holds a byte array reference in a public, reassignable Buffer field.
 */
package com.ralnerio.util;

public class ByteWrapper
{
    public byte[] Buffer;

    public ByteWrapper(byte[] buffer)
    {
        Buffer = buffer;
    }
}
