/*
 * Turns the per-column conditions of an index lookup into a start key, an end key and a leftover
 * filter. analyze reduces one condition to at most one lower and one upper endpoint, plus a
 * remainder expression that keys can't express. It reads comparisons through endpointOf and calls
 * itself on AND and OR. With one condition, buildRanges wraps those endpoints in RecordHandle keys
 * directly. With several, it joins each column's endpoints left to right into composite keys and
 * gathers the filter from all columns.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExpressionFactory.Node;
import zalsaTix.bytecodes.ExprNodes.AssignNode;
import zalsaTix.bytecodes.ExprNodes.BinaryNode;

public final class RangeBuilder {
    /**
     * Padding markers for RecordHandle: an inclusive start pads with MIN_KEY and an exclusive start
     * with MAX_KEY; the end mirrors this.
     */
    static final PageAddress MIN_KEY = PageAddress.of(Long.MIN_VALUE, 0);
    static final PageAddress MAX_KEY = PageAddress.of(Long.MAX_VALUE, 0);

    /**
     * Entry j supplies key part j of a composite key.
     */
    private AssignNode[] conditions;

    public RangeBuilder(AssignNode[] conditions) {
     
        this.conditions = conditions;
    }
     
    /**
     * Always returns a present Optional; a null start or end key means no bound on that side.
     */
    public Optional<RangeResult> buildRanges() {
        RecordHandle lowerKey = null;
        RecordHandle upperKey = null;
        Node filterExpression = null;

        if (conditions.length == 0) {
            Errors.failEmpty();
        } else if (conditions.length == 1) {
            // With one condition, slot >= 5 gives the start key (MIN_KEY, 5) and no end key, and
            // slot < 9 gives the end key (MIN_KEY, 9) and no start key.
            RangeBounds analysis = analyze(conditions[0].value);
            Endpoint lower = analysis.start;
            if (lower != null) {
                lowerKey = new RecordHandle(lower.inclusive ? MIN_KEY : MAX_KEY, lower.key);
            }
            Endpoint upper = analysis.end;
            if (upper != null) {
                upperKey = new RecordHandle(upper.inclusive ? MAX_KEY : MIN_KEY, upper.key);
            }
            filterExpression = analysis.remainder;
        } else {
          

            // Each position starts as EQUALS_MARKER. Key parts fill in until the first column with
            // no bound or an exclusive one; later positions keep the marker even if bounded. a == 1
            // and b >= 2 give start [1, 2] inclusive and end [1, marker].
            Object[] lowerValues = new Object[conditions.length];
            Object[] upperValues = new Object[conditions.length];
            boolean allLowerExist = true;
            boolean allUpperExist = true;
            boolean allLowerInclusive = true;
            boolean allUpperInclusive = true;

            for (int j = 0; j < conditions.length; j++) {
                lowerValues[j] = CompositeCodec.EqualsAwareComparer.EQUALS_MARKER;
                upperValues[j] = CompositeCodec.EqualsAwareComparer.EQUALS_MARKER;
                RangeBounds analysis = analyze(conditions[j].value);
                if (j == 0) {
                    filterExpression = analysis.remainder;
                } else {                   
                    // From the second column on, the whole condition stays in the filter, even
                    // when it yields key parts, since a composite range does not by itself confine
                    // later columns. A bare index load is left out because it constrains nothing.
                    Node bE = conditions[j].value;
                    if (bE.type != ExprKind.LOAD_COLUMN_FROM_INDEX) {
                        if (filterExpression != null) {
                            filterExpression = ExprNodes.BinaryNode.buildBinary(ExpressionFactory.DEFAULT, filterExpression, RangeKind.AND, bE);
                        } else {
                            filterExpression = bE;
                        }

                    }
                }

                Endpoint lower = analysis.start;
                Endpoint upper = analysis.end;

                if (allLowerExist) {
                    if (lower != null) {
                        lowerValues[j] = lower.key;
                        // One exclusive part makes the whole composite bound exclusive, and ends
                        // the key: a > 1 and b > 5 start after [1, marker], not after [1, 5].
                        if (allLowerInclusive) {
                            allLowerInclusive = lower.inclusive;
                        }
                        allLowerExist = lower.inclusive;
                    } else {
                        allLowerExist = false;
                    }
                }

                if (allUpperExist) {
                    // Same rule as the lower side, applied to the end key.
                    if (upper != null) {
                        upperValues[j] = upper.key;
                        if (allUpperInclusive) {
                            allUpperInclusive = upper.inclusive;
                        }
                        allUpperExist = upper.inclusive;
                    } else {
                        allUpperExist = false;
                    }
                }
            }

            // No start key when all parts are inclusive and still the marker, which is the case
            // whenever the first column has no lower bound.
            if (allLowerInclusive && CompositeCodec.EqualsAwareComparer.isAllMarker(lowerValues)) {

            } else {
                lowerKey = new RecordHandle(allLowerInclusive ? MIN_KEY : MAX_KEY, lowerValues);
            }
            if (allUpperInclusive && CompositeCodec.EqualsAwareComparer.isAllMarker(upperValues)) {

            } else {

                // Otherwise the end pads with MAX_KEY when inclusive and MIN_KEY when exclusive,
                // the reverse of the start.
                upperKey = new RecordHandle(allUpperInclusive ? MAX_KEY : MIN_KEY, upperValues);
            }

        }
        RangeResult ret = new RangeResult();
        ret.filter = filterExpression;
        ret.endKey = upperKey;
        ret.startKey =lowerKey;
        return Optional.of(ret);
    }

    private static class RangeKind extends ExprKind {

        protected RangeKind(int op, String str) {
            super(op, str);
        }

        
    }

    /**
     * The constructor takes end before start. A null endpoint means no bound on that side, and
     * remainder is the part that must still be checked as a filter.
     */
    public static final class RangeBounds {

        public Endpoint start, end;
        public ExpressionFactory.Node remainder;

        public RangeBounds(Endpoint end, Endpoint start, ExpressionFactory.Node remainder) {
            this.end = end;
            this.start = start;
            this.remainder = remainder;
        }
    }

    public static final class Endpoint {

        /**
         * The constant's evaluated value.
         */
        public Object key;
        public boolean inclusive;

        public Endpoint(Object key, boolean inclusive) {
            this.key = key;
            this.inclusive = inclusive;
        }
    }

    public static final class RangeResult {
        public RecordHandle startKey;
        public RecordHandle endKey;
        public Node filter;
    }

    /**
     * Accepts only an index slot compared with a constant, in either order. The constant is
     * evaluated without a record. present is true when the slot is on the left, so callers can
     * flip the direction for 5 > slot. Returns null, not an empty Optional, for any other shape.
     */
    private static Optional<Endpoint> endpointOf(BinaryNode bin) {
        boolean inclusive = bin.op == RangeKind.EQUAL || bin.op == RangeKind.LESS_EQUAL || bin.op == RangeKind.GREATER_EQUAL;

        if ((bin.left.type == ExprKind.LOAD_COLUMN_FROM_INDEX && bin.right.type == ExprKind.CONSTANT)) {
            Endpoint endpoint = new Endpoint(ExprEvaluator.evaluate(bin.right, (RecordHandle) null), inclusive);
            return new Optional<Endpoint>(true, endpoint);
        } else if ((bin.right.type == ExprKind.LOAD_COLUMN_FROM_INDEX && bin.left.type == ExprKind.CONSTANT)) {
            Endpoint endpoint = new Endpoint(ExprEvaluator.evaluate(bin.left, (RecordHandle) null), inclusive);
            return new Optional<Endpoint>(false, endpoint);
        }
        return null;

    }

    /**
     * A bare index load adds no bound and no remainder.
     */
    private static RangeBounds analyze(Node be) {
        if (be.type == ExprKind.LOAD_COLUMN_FROM_INDEX) {
            return new RangeBounds(null, null, null);
        }
        if (be.type.isOperator()) {
            BinaryNode bin = new ExprNodes.BinaryNode(be);
            if (bin.op == RangeKind.EQUAL) {
                Optional<Endpoint> endpoint = endpointOf(bin);
                if (endpoint != null) {
                    // An equality bounds both sides with the same inclusive endpoint: slot == 3
                    // gives start and end (3, inclusive).
                    return new RangeBounds(endpoint.value, endpoint.value, null);
                }
            } else if (bin.op == RangeKind.LESS || bin.op == RangeKind.LESS_EQUAL) {
                Optional<Endpoint> endpoint = endpointOf(bin);
                if (endpoint != null) {
                    // slot < 7 gives the end (7, exclusive), while 7 < slot has the slot on the
                    // right and gives the start (7, exclusive).
                    return endpoint.present ? new RangeBounds(endpoint.value, null, null) : new RangeBounds(null, endpoint.value, null);
                }
            } else if (bin.op == RangeKind.GREATER || bin.op == RangeKind.GREATER_EQUAL) {
                Optional<Endpoint> endpoint = endpointOf(bin);
                if (endpoint != null) {
                    // slot >= 4 gives the start (4, inclusive), and 4 >= slot gives the end (4,
                    // inclusive).
                    return endpoint.present ? new RangeBounds(null, endpoint.value, null) : new RangeBounds(endpoint.value, null, null);
                }
            } else if (bin.op == RangeKind.AND) {
                // When QueryInfo.isPlainCondition holds for either side, no bounds are drawn and
                // the whole AND becomes remainder.
                if (QueryInfo.isPlainCondition(bin.right)
                        || QueryInfo.isPlainCondition(bin.left)) {
                    return new RangeBounds(null, null, be);
                }
                RangeBounds leftAnalysis = analyze(bin.left);
                RangeBounds rightAnalysis = analyze(bin.right);

                Endpoint end = leftAnalysis.end;
                Endpoint start = leftAnalysis.start;
                Node remainder = leftAnalysis.remainder;

                if (start != null) {
                    if (rightAnalysis.start != null) {
                        // AND keeps the tighter start: the larger key, or the exclusive one on a
                        // tie. slot >= 3 AND slot > 3 gives (3, exclusive), and slot > 2 AND slot
                        // >= 5 gives (5, inclusive).
                        int startComp = Values.compareValues(start.key, rightAnalysis.start.key);
                        if (startComp < 0 || (startComp == 0 && start.inclusive)) {
                            start = rightAnalysis.start;
                        }
                    }
                } else {
                    start = rightAnalysis.start;
                }

                if (end != null) {
                    if (rightAnalysis.end != null) {
                        // The tighter end is the smaller key, or the exclusive one on a tie; a
                        // side missing on the left takes the right's endpoint.
                        int endComp = Values.compareValues(end.key, rightAnalysis.end.key);
                        if (endComp > 0 || (endComp == 0 && end.inclusive)) {
                            end = rightAnalysis.end;
                        }
                    }
                } else {
                    end = rightAnalysis.end;
                }
                if (remainder == null) {
                    // Remainders of both sides are kept, joined with AND when both exist.
                    remainder = rightAnalysis.remainder;
                } else {
                    if (rightAnalysis.remainder != null) {
                        remainder = ExprNodes.BinaryNode.buildBinary(ExpressionFactory.DEFAULT, remainder, RangeKind.AND, rightAnalysis.remainder);
                    }
                }
                return new RangeBounds(end, start, remainder);
            } else if (bin.op == RangeKind.OR) {
                if (QueryInfo.isPlainCondition(bin.right)
                        || QueryInfo.isPlainCondition(bin.left)) {
                    return new RangeBounds(null, null, be);
                }
                // OR keeps a bound only when both branches have one on that side, and then takes
                // the looser one. slot >= 2 OR slot >= 5 starts at (2, inclusive), while slot < 3
                // OR slot > 8 gets no bounds.
                RangeBounds leftAnalysis = analyze(bin.left);
                RangeBounds rightAnalysis = analyze(bin.right);
                Endpoint end = leftAnalysis.end;
                Endpoint start = leftAnalysis.start;

                if (start != null) {
                    if (rightAnalysis.start != null) {
                        int startComp = Values.compareValues(start.key, rightAnalysis.start.key);
                        // The looser start is the smaller key, or the inclusive one on a tie; the
                        // end mirrors this with the larger key.
                        if (startComp > 0 || (startComp == 0 && !start.inclusive)) {
                            start = rightAnalysis.start;
                        }
                    } else {
                        start = null;
                    }
                }

                if (end != null) {
                    if (rightAnalysis.end != null) {
                        int endComp = Values.compareValues(end.key, rightAnalysis.end.key);
                        if (endComp < 0 || (endComp == 0 && !end.inclusive)) {
                            end = rightAnalysis.end;
                        }
                    } else {
                        end = null;
                    }
                }
                // The whole OR always stays as remainder, because the joined range can admit
                // values that neither branch does.
                return new RangeBounds(end, start, be);
            }
        }
        // Any other expression, or a comparison that isn't slot against constant, gives no bounds
        // and is kept whole as remainder.
        return new RangeBounds(null, null, be);
    }
}
