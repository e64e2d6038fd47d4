package com.ralnerio.util;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

public class BufferUtils
{
    private static Constructor<?> directByteBufferConstructor;

    /**
     * Wraps size bytes of native memory at address without copying; the native side owns the
     * memory. Any reflection failure becomes an IllegalStateException.
     */
    public static ByteBuffer newDirectByteBuffer(long address, int size)
    {
        try
        {
            if (directByteBufferConstructor == null)
            {
                Constructor<?> constructor = Class.forName("java.nio.DirectByteBuffer").getDeclaredConstructor(long.class, int.class);
                constructor.setAccessible(true);
                directByteBufferConstructor = constructor;
            }
            return (ByteBuffer) directByteBufferConstructor.newInstance(address, size);
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            throw new IllegalStateException("Cannot wrap native memory: " + e, e);
        }
    }
}
