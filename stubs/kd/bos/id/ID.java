/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 8);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
