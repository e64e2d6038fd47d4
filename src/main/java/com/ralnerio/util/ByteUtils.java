/*
 * Splits a byte array into sections at each occurrence of a delimiter pattern, using isMatch to
 * test every position. Delimiters are either dropped or kept at the start of the section that
 * follows them.
 */
package com.ralnerio.util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ByteUtils
{
    public static boolean isMatch(byte[] pattern, byte[] input, int pos)
    {
        // A pattern running past the end of the input cannot match
        if (pos + pattern.length > input.length)
        {
            return false;
        }

        for (int i = 0; i < pattern.length; i++)
        {
            if (pattern[i] != input[pos + i])
            {
                return false;
            }
        }

        return true;
    }

    public static List<byte[]> split(byte[] pattern, byte[] input, boolean delimiterAtBeginningOfNextSection)
    {
        return split(pattern, input, input.length, delimiterAtBeginningOfNextSection);
    }

    public static List<byte[]> split(byte[] pattern, byte[] input, int inputCount, boolean delimiterAtBeginningOfNextSection)
    {
        List<byte[]> l = new LinkedList<byte[]>();
        // When delimiters are kept, blockStart stays -1 until the first match, so bytes before it
        // are discarded; e.g. pattern {9} on {1,9,2,9,3} gives {9,2} and {9,3}.
        int blockStart = !delimiterAtBeginningOfNextSection ? 0 : -1;
        for (int i = 0; i < inputCount; i++)
        {
            if (isMatch(pattern, input, i))
            {
                if (delimiterAtBeginningOfNextSection)
                {
                    if(blockStart >= 0)
                    {
                        l.add(Arrays.copyOfRange(input, blockStart, i));
                    }
                    blockStart = i;
                    // Together with the loop's i++, this moves past the whole delimiter, so
                    // overlapping matches are not found.
                    i += Math.max(pattern.length - 1, 0);
                }
                else
                {
                    // Empty sections are skipped here; e.g. {9} on {9,1,9,9,2} gives {1} and {2}.
                    byte[] blockInput = Arrays.copyOfRange(input, blockStart, i);
                    if (blockInput.length > 0)
                    {
                        l.add(blockInput);
                    }
                    blockStart = i + pattern.length;
                    i += Math.max(pattern.length - 1, 0);
                }

            }
        }

        // The last section is added even when empty, so dropped delimiters at the end leave a
        // trailing empty array. In keep mode with no match, the list is empty.
        if (blockStart >= 0)
        {
            l.add(Arrays.copyOfRange(input, blockStart, inputCount));
        }
        return l;
    }
}
