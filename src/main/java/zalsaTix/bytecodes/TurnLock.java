package zalsaTix.bytecodes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class for enqueuing suppliers and executing them in the same order.
 */
public final class TurnLock {
    private volatile int nextTurn = 1;
    private final AtomicInteger ticket = new AtomicInteger();

    private final Object lock = new Object();

    public Supplier<ReplicationPacket> inOrder(Supplier<ReplicationPacket> task) {
        // Turns follow the order of the inOrder calls, not the order in which the returned
        // suppliers are run.
        int turn = ticket.incrementAndGet();
        return new Supplier<ReplicationPacket>() {
            @Override
            public ReplicationPacket get() {
               return runInOrder();
            }

            public ReplicationPacket runInOrder() {
                //execute the supplier in order
                synchronized (lock) {
                    // Waits until every earlier turn has run, so a supplier that is never run
                    // blocks all later ones.
                    while (turn != nextTurn) {
                        try {
                            lock.wait();
                        } catch (InterruptedException interruptedException) {
                            Errors.rethrow(interruptedException);
                        }
                    }
                    try {
                        return task.get();
                    } finally {
                        // The turn passes on even when the task throws. notifyAll, because each
                        // waiter waits for a different turn.
                        nextTurn++;
                        lock.notifyAll();
                    }
                }
            }
        };
    }

}
