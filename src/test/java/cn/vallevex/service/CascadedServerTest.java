/*
 * Starts a CascadedServer on a cron that fires every second over the shared case file. It checks
 * that the schedule survives a failing run and stops at shutdown. The listener runs on the pull
 * thread, so events go into a CopyOnWriteArrayList and that thread is kept in an AtomicReference
 * for the final join.
 */
package cn.vallevex.service;

import cn.vallevex.config.ZollConfig;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CascadedServerTest {

    @Test
    void startPullsOnCronPastAFailedRunAndShutdownStops() throws Exception {
        ZollConfig config = new ZollConfig();
        config.setFilePath(PullDataServiceTest.CASE_FILE);
        config.setCron("* * * * * ?");
        List<String> events = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> pullThread = new AtomicReference<>();
        CascadedServer server = new CascadedServer(config, event -> {
            events.add(event);
            pullThread.set(Thread.currentThread());
            // The first event throws, so the first run fails, and a later run must still deliver.
            if (events.size() == 1) {
                throw new IllegalStateException("the first run fails");
            }
        });
        server.start();
        long deadline = System.currentTimeMillis() + 6000;
        while (events.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(events.size() >= 2, "a run after the failed one delivers");

        server.shutdown();
        // Lets a pull still running at shutdown finish before the list is cleared, so that only
        // later events count.
        Thread.sleep(500);
        events.clear();
        Thread.sleep(2000);
        assertTrue(events.isEmpty(), "nothing is pulled after shutdown");
        pullThread.get().join(2000);
        assertFalse(pullThread.get().isAlive(), "the scheduler's thread ends at shutdown");
    }
}
