// Stand-in of the host platform: new ids from one counter per JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(100000000000L);

    private ID() {
    }

    public static long genLongId() {
        // One counter per JVM, so ids start over after a restart; the platform's generator gives
        // ids unique across its nodes.
        return NEXT.incrementAndGet();
    }
}
