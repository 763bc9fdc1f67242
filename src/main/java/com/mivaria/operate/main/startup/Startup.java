package com.mivaria.operate.main.startup;

import java.util.LinkedList;

/**
 * The queue of popups that follow login: one shows at a time; a popup (or a page it opened)
 * calls resume(true) when it closes so the next one shows, resume(false) to drop the rest.
 */
public class Startup {

    /**
     * Guarded by the class lock. showing stays true while a popup is running or open.
     */
    public static final LinkedList<Runnable> pending = new LinkedList<>();
    public static boolean showing;

    public static synchronized void enqueue(Runnable popup) {
        pending.add(popup);
        // While a popup is showing, a new one is only appended.
        if (!showing) {
            resume(true);
        }
    }

    public static synchronized void resume(boolean showNext) {
        // resume(false) clears the queue, so the poll returns null and showing turns false.
        if (!showNext) {
            pending.clear();
        }
        Runnable next = pending.poll();
        showing = next != null;
        if (next != null) {
            // The popup runs while the lock is held. A resume from the same thread re-enters,
            // since Java monitors are reentrant.
            next.run();
        }
    }
}
