/*
 * The counter starts at 1 and increments atomically, so concurrent callers get distinct values
 * until it passes Integer.MAX_VALUE.
 */
package id.pritafen.dianpieseshaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (e.g. for PendingIntents) that are unique within the process.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
