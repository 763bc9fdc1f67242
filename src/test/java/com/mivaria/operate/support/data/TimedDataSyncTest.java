package com.mivaria.operate.support.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A timed value is loaded once, served from cache, and loaded again only once it is older than the timeout. */
public class TimedDataSyncTest {

    /**
     * load counts its calls so the test can see whether a read reloaded.
     */
    static class Counter extends TimedDataSync<Integer> {
        int loads;

        Counter(long timeoutMs) {
            super(timeoutMs);
        }

        @Override
        public Integer load() {
            return ++loads;
        }
    }

    @Test
    public void reloadsOnlyWhenStale() throws InterruptedException {
        Counter fresh = new Counter(60000);
        assertEquals(1, (int) fresh.get());
        // Within the timeout syncAndGet serves the cached value.
        assertEquals(1, (int) fresh.syncAndGet());
        assertEquals(1, (int) fresh.get());

        Counter stale = new Counter(5);
        assertEquals(1, (int) stale.syncAndGet());
        // 20 ms is well past the 5 ms timeout.
        Thread.sleep(20);
        // get does not reload a stale value; only syncAndGet does.
        assertEquals(1, (int) stale.get());
        assertEquals(2, (int) stale.syncAndGet());
    }
}
