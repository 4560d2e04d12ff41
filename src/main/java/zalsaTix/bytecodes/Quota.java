/*
 * Tracks how many bytes a cursor has advanced against a fixed allowance, counted from its position
 * at construction.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.OverLimitedException;

public class Quota {
    private Quota() {
    }

    public static final class SpaceQuota {
        final ByteCursor counter;
        final int startValue;
        final int limit;

        public SpaceQuota(ByteCursor counter, int quota) {
            if (quota < 1) {
                Errors.failEmpty();
            }
            this.counter = counter;
            startValue = counter.position();
            limit = quota;
        }

        /**
         * Example: start 100 and limit 32. Position 120 leaves 12, position 132 gives 0, and
         * position 140 throws OverLimitedException with 32 and 40.
         */
        public int remaining() {
            if (limit > 0) {
                int inuse = counter.position() - startValue;
                int remaining = limit - inuse;
                if (remaining > 0) {
                    return remaining;
                }
                if (remaining < 0) {
                    throw new OverLimitedException(Message.LengthOverLimit.format(limit, inuse));
                }
            }
            return 0;
        }

        /**
         * Moves the cursor past the unused allowance, so the region ends at startValue plus limit.
         */
        public void reserve() {
            int remaining = remaining();
            if (remaining > 0) {
                counter.seek(remaining + counter.position());
            }
        }

    }
}
