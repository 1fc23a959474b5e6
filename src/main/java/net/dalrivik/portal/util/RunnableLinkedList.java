package net.dalrivik.portal.util;

import java.util.LinkedList;

/**
 * A Runnable that runs the added Runnables in order.
 */
public class RunnableLinkedList extends LinkedList<Runnable> implements Runnable {

    @Override
    public void run() {
        for (Runnable r : this) {
            r.run();
        }
    }
}
