/*
 * Reports free bytes on external storage as the block size times the number of available blocks.
 */
package com.ralnerio.util;

import android.os.Environment;
import android.os.StatFs;

public class DiskUtils
{
    public static long GetFreeBytes()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }
}
