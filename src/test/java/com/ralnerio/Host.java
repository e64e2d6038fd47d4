package com.ralnerio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * What the Android host does for the tests: starts the app, runs its main looper, and reads the
 * messages that reached Unity.
 */
public class Host {
    public static WorkLinkActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("remotear://start"));
        return Robolectric.buildActivity(WorkLinkActivity.class, launch).setup().get();
    }

    /**
     * Runs the main looper until the condition holds, giving background threads ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Condition not reached");
    }

    /**
     * The address of a direct buffer's memory, as the Unity side hands native memory over.
     */
    public static long nativeAddress(ByteBuffer direct) {
        try {
            Field address = Buffer.class.getDeclaredField("address");
            address.setAccessible(true);
            return address.getLong(direct);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
