package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprNodes.AssignNode;
import zalsaTix.bytecodes.ExprNodes.ColumnNode;
import zalsaTix.bytecodes.ExprNodes.ConditionNode;
import zalsaTix.bytecodes.ExprNodes.QueryNode;
import zalsaTix.bytecodes.ExpressionFactory.Node;
import zalsaTix.bytecodes.TableDef.FieldDef;
import zalsaTix.bytecodes.TableDef.IndexDef;

/**
 * Chooses the index of the queried table that best serves the query's filters, projected
 * names or requested order, and rewrites the expression so that it reads from that index.
 *
 * <p>Every index of the table is scored against the query and the best one is kept. The
 * selection is re-expressed as a query over the chosen index's full name, and
 * {@link ConditionSimplifier} then simplifies the filtered expression.
 */
public final class IndexPlanner {

    /** One candidate index together with the score describing how well it serves the query. */
    public static final class Scored {
        /** The scored index, or {@code null} when nothing matched. */
        public final IndexDef candidate;
        /** Higher is better. */
        public final int score;

        public Scored(IndexDef candidate, int score) {
            this.candidate = candidate;
            this.score = score;
        }
    }

    /** Empty column list used when no query columns are forwarded to the index. */
    static AssignNode[] EMPTY_COLUMNS = new AssignNode[0];

    // ---- Constructor / fields ---------------------------------------------------------------

    private final ExpressionFactory factory;
    private final Node expression;
    private final ClassRegistry catalog;
    private final QueryInfo queryContext;

    /**
     * Null until one of the passes or the default-index fallback sets it.
     */
    private Node resolved;
    // Cache of, per index fullName, how many of the query's orderings this index serves in
    // sequence (initialised lazily).
    private SafeMap<String, Integer> prefixCache;

    /**
     * Builds an index planner and eagerly resolves an index for the expression.
     *
     * @param factory the expression factory owning the result nodes
     * @param expr    the query expression
     * @param map     the class registry used to look up the queried table
     */
    public IndexPlanner(ExpressionFactory factory, Node expr, final ClassRegistry map) {
        this.expression = expr;
        this.factory = factory;
        this.queryContext = new QueryInfo(factory, expr);
        this.catalog = map;
        this.resolved = null;
        this.prefixCache = null;
        // Resolution runs once here, so buildExpression always works on the same selection.
        // It throws when the table name is null or the table is not registered.
        this.resolveIndex();
    }

    /** @return the expression filtered by the resolved selection and then simplified */
    public Node buildExpression() {
        Node filtered = ConditionNode.filterBy(this.factory, this.expression, this.resolved);
        ConditionSimplifier simplifier = new ConditionSimplifier(this.factory, filtered);
        return simplifier.simplify();
    }

    /** Looks up the queried table and picks an index for it, falling back to the table's default index. */
    private void resolveIndex() {
        if (this.queryContext.table == null) {
            Errors.failEmpty();
            return;
        }
        final Optional tableOpt = this.catalog.find(this.queryContext.table);
        if (!tableOpt.present) {
            // Table not registered.
            Message.TableNotFound.raise(this.queryContext.table);
            return;
        }

        final TableDef tableDef = (TableDef) tableOpt.value;
        // tryIndex writes resolved itself and returns true only when one of its passes chose an
        // index.
        if (this.tryIndex(tableDef.indexList)) {
            return;
        }
        // No index matched: select over the table's default index without query columns.
        IndexDef primary = tableDef.prepare();
        // Score 0 is never compared, because this is the only candidate.
        this.resolved = this.buildSelect(EMPTY_COLUMNS, new Scored(primary, 0));
    }

    /**
     * Materializes an index selection into a {@code Select(fullName, ...)} expression over the
     * chosen index, with one column per index field.
     *
     * @param columns the query columns, forwarded where their names match index fields
     * @param scored  the chosen index and its score
     * @return the new select expression
     */
    private Node buildSelect(AssignNode[] columns, final Scored scored) {
        final IndexDef index = scored.candidate;
        final AssignNode[] indexColumns = new AssignNode[index.fields.length];

        // If the first requested order names one of the index's fields, every column takes
        // that order's direction.
        Boolean direction = null;
        // For fields (a, b) and orders [(b, false), ...], both columns get false. With no orders,
        // or when the first order names no field of the index, direction stays null for every
        // column.
        if (this.queryContext.orders.size() > 0) {
            for (int i = 0; i < index.fields.length; i++) {
                if (index.fields[i].name.equals(this.queryContext.orders.get(0).name)) {
                    direction = this.queryContext.orders.get(0).flag;
                    break;
                }
            }
        }

        for (int i = 0; i < index.fields.length; i++) {
            final FieldDef field = index.fields[i];
            // Prefer forwarding the matching query column; otherwise load the field by name.
            AssignNode matching = null;
            // Only the first column with a matching name is forwarded. Columns naming no index
            // field are dropped.
            for (final AssignNode query : columns) {
                if (field.name.equals(query.name)) {
                    matching = query;
                    break;
                }
            }
            if (matching != null) {
                // The forwarded column keeps its value but takes the index-wide direction.
                indexColumns[i] = new AssignNode(matching.name, matching.value, direction);
            } else {
                indexColumns[i] = new AssignNode(field.name, ColumnNode.column(this.factory, field.name), direction);
            }
        }

        // Columns follow the index's field order, not the query's order, and there is exactly one
        // per field.
        return QueryNode.query(this.factory, index.fullName, indexColumns);
    }

    /** @return a copy of {@code input} with first occurrences only and original order kept. */
    private ObjectList<String> distinct(final ObjectList<String> input) {
        final ObjectList<String> result = new ObjectList<String>();
        // Keeps the first occurrence of each item: [b, a, b] gives [b, a]. Each contains call
        // rescans the result, so the cost is quadratic.
        for (final String item : input) {
            if (!result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    // ---- Index resolution & scoring ---------------------------------------------------------

    /**
     * Three-pass selection (filter columns → queried names → requested order) carried out
     * against {@code indexes} and writing the result into {@link #resolved}.
     *
     * @return whether an index was chosen
     */
    private boolean tryIndex(final ObjectList<IndexDef> indexes) {
        ObjectList<Scored> scored;
        Scored bestHit;

        // Pass 1: best match against the filter columns.
        if (this.queryContext.filters != null) {
            // With no names, or only one distinct name ([a, a] counts), ties go to the index with
            // fewer fields.
            final boolean preferFewerFields = this.queryContext.names == null || distinct(this.queryContext.names).size() == 1;
            scored = this.scoreCandidates(this.queryContext.filters, indexes);
            bestHit = this.pickBest(scored, preferFewerFields);
            // Every scorer returns a null candidate exactly when the score is 0, so a null winner
            // means no index scored at all.
            if (bestHit.candidate != null) {
                // Only pass 1 forwards query columns into the select. Passes 2 and 3 load every
                // field by name.
                this.resolved = this.buildSelect(this.queryContext.filters, bestHit);
            }
        }

        // Pass 2: queried field names only.
        if (this.resolved == null && this.queryContext.names != null) {
            scored = this.scoreAllByNames(this.queryContext.names, indexes);
            bestHit = this.pickBest(scored, false);
            if (bestHit.candidate != null) {
                this.resolved = this.buildSelect(EMPTY_COLUMNS, bestHit);
            }
        }

        // Pass 3: requested order only.
        if (this.resolved == null && this.queryContext.orders.size() > 0) {
            scored = this.scoreByPrefix(indexes);
            // Ties are broken toward fewer fields.
            bestHit = this.pickBest(scored, true);
            if (bestHit.candidate != null) {
                this.resolved = this.buildSelect(EMPTY_COLUMNS, bestHit);
            }
        }
        return this.resolved != null;
    }

    /**
     * Returns (and caches) how many of the query's orderings the given index serves: the first
     * ordering must name one of the index's fields, and each following ordering must name the
     * next index field. 0 means the index cannot serve the requested order at all.
     */
    private int prefixLength(final IndexDef candidate) {
        if (this.prefixCache == null) {
            this.prefixCache = new SafeMap<String, Integer>();
        }
        // Keyed by fullName alone. Orders do not change after construction, so a cached value
        // stays valid for the planner's lifetime.
        final Integer cached = this.prefixCache.get(candidate.fullName);
        if (cached != null) {
            return cached;
        }

        final ObjectList<AssignNode> orders = this.queryContext.orders;
        final FieldDef[] indexFields = candidate.fields;

        if (orders.size() < 1) {
            // No order requested → no order-served benefit.
            this.prefixCache.put(candidate.fullName, 0);
            return 0;
        }

        // Fields (a, b, c): orders [b, c, d] give 2, since b matches at position 1, c follows, and
        // d runs past the fields. Orders [d] give 0. The first order need not name the leading
        // field.
        int contiguous = 0;
        for (int i = 0; i < indexFields.length; i++) {
            if (indexFields[i].name.equals(orders.get(0).name)) {
                contiguous = 1;
                for (int j = 1; j < orders.size() && indexFields.length > i + j
                        && indexFields[i + j].name.equals(orders.get(j).name); j++) {
                    contiguous = contiguous + 1;
                }
                // Only the first field equal to the first order is tried.
                break;
            }
        }

        this.prefixCache.put(candidate.fullName, contiguous);
        return contiguous;
    }

    /**
     * Picks the winning index: the highest score; equal positive scores of different indexes
     * go to (1) the longer {@link #prefixLength(IndexDef)}, (2) a primary index, then (3) the
     * index with more fields, or with fewer fields when {@code preferFewerFields} is set.
     */
    private Scored pickBest(ObjectList<Scored> scored, final boolean preferFewerFields) {
        if (scored.size() < 1) {
            return new Scored(null, 0);
        }

        final IndexPlanner planner = this;
        // Sorted ascending, so the best candidate ends up last.
        scored.sort(new AbstractComparer<Scored>() {

            @Override
            public int compare(final Scored a, final Scored b) {
                int scoreOrder = a.score;
                scoreOrder = Integer.valueOf(scoreOrder).compareTo(b.score);
                if (scoreOrder == 0) {
                    // The positive-score guard keeps the tie-breaks away from the null candidates
                    // that come with score 0.
                    if (a.score > 0) {

                        // The same index appearing twice compares equal.
                        if (!(a.candidate.fullName.equals(b.candidate.fullName))) {
                            scoreOrder = Integer.valueOf(planner.prefixLength(a.candidate))
                                    .compareTo(Integer.valueOf(planner.prefixLength(b.candidate)));
                            if (scoreOrder == 0) {
                                // A primary candidate on the left always ranks higher, even
                                // against another primary.
                                if (a.candidate.isPrimary()) {
                                    scoreOrder = 1;
                                } else if (b.candidate.isPrimary()) {
                                    scoreOrder = -1;
                                } else {
                                    // Three fields against two gives +1, so more fields rank
                                    // higher. preferFewerFields flips this to −1, so fewer fields
                                    // rank higher.
                                    scoreOrder = a.candidate.fields.length - b.candidate.fields.length;
                                    if (preferFewerFields) {
                                        scoreOrder = 0 - scoreOrder;
                                    }
                                }
                            }
                        }
                    }
                }
                return scoreOrder;
            }
        });
        // The list is sorted ascending, so the maximum is the last element.
        return scored.get(scored.size() - 1);
    }

    /**
     * Pass 1: scores every index against {@code filters}.
     *
     * @return scored candidates (parallel to {@code indexes})
     */
    private ObjectList<Scored> scoreCandidates(final AssignNode[] filters, final ObjectList<IndexDef> indexes) {
        final ObjectList<Scored> result = new ObjectList<Scored>();
        for (final IndexDef candidate : indexes) {
            result.add(this.scoreCandidate(filters, candidate));
        }
        return result;
    }

    /**
     * Scores one index against the filter columns. When the filters cover the index's leading
     * fields the score is {@code 0x02000000} plus order and leading-field bonuses; otherwise it
     * is a sum of powers of two over the index fields matched in turn.
     */
    private Scored scoreCandidate(final AssignNode[] filters, final IndexDef candidate) {
        final FieldDef[] indexFields = candidate.fields;
        // A query filtering more columns than the index has cannot be fully covered.
        if (filters.length <= indexFields.length) {
            final ObjectList<String> filterNames = new ObjectList<String>();
            for (final AssignNode filter : filters) {
                filterNames.add(filter.name);
            }

            boolean gapFound = false;
            // Only the first min(fields, filters) index fields are checked, and they may appear in
            // any filter position. With fields (a, b, c), filters [b, a] cover the index, while
            // [a, c] leave a gap at b.
            for (int i = 0; i < indexFields.length && i < filterNames.size(); i++) {
                if (!filterNames.contains(indexFields[i].name)) {
                    gapFound = true;
                    break;
                }
            }
            if (!gapFound) {
                // Full filter coverage: the base outranks any partial match; the served order
                // and a matching leading field add to it.
                int base = 0x02000000;
                // Fields (a, b), filters [a, b] and orders [b]: prefix 1 adds 2, the leading field
                // adds 1, giving 0x02000003.
                final int order = this.prefixLength(candidate);
                if (order > 0) {
                    base = base + order * 2;
                }
                if (filters[0].name.equals(indexFields[0].name)) {
                    base = base + 1;
                }
                return new Scored(candidate, base);
            }
        }

        // Partial coverage: sum powers of two, weighted by filter position.
        Scored best = new Scored(null, 0);
        for (int i = 0; i < indexFields.length; i++) {
            boolean found = false;
            for (int j = 0; j < filters.length; j++) {
                if (indexFields[i].name.equals(filters[j].name)) {
                    // The earlier a filter appears, the larger its weight. Filters [a, b, c]
                    // against fields (b, a, d): b gives 4, a gives 8, d stops the run, so the
                    // total is 12 with no leading bonus.
                    final double gain = Math.pow(2, filters.length - j);
                    best = new Scored(candidate, (int) (gain + best.score));
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Only the leading run of index fields named by filters counts.
                break;
            }
        }

        if (filters.length > 1 // at least two filters
                && best.score > 0 // some filter field is matched
                && filters[0].name.equals(indexFields[0].name)) // leading matched
        {
            // Favour indexes whose leading field is the first filter.
            best = new Scored(candidate, best.score + 0x00800000);
        }
        return best;
    }

    /**
     * Pass 3: scores every index by {@link #prefixLength(IndexDef)}. An index serving none of
     * the requested order gets an empty score.
     */
    private ObjectList<Scored> scoreByPrefix(final ObjectList<IndexDef> indexes) {
        final ObjectList<Scored> result = new ObjectList<Scored>();
        for (final IndexDef candidate : indexes) {
            // An index that serves no order keeps a null candidate, so pickBest can never return
            // it.
            Scored scored = new Scored(null, 0);
            final int order = this.prefixLength(candidate);
            if (order > 0) {
                scored = new Scored(candidate, order);
            }
            result.add(scored);
        }
        return result;
    }

    /**
     * Pass 2: scores every index against queried column names alone.
     *
     * @return scored candidates parallel to {@code indexes}
     */
    private ObjectList<Scored> scoreAllByNames(final ObjectList<String> names, final ObjectList<IndexDef> indexes) {
        final ObjectList<Scored> result = new ObjectList<Scored>();
        for (final IndexDef candidate : indexes) {
            result.add(this.scoreByNames(names, candidate));
        }
        return result;
    }

    /**
     * Scores one index on query-column-name coverage only (pass 2): +1 per matched
     * field, +0x100 when the leading column is matched.
     */
    private Scored scoreByNames(final ObjectList<String> names, final IndexDef candidate) {
        final FieldDef[] fields = candidate.fields;
        Scored best = new Scored(null, 0);

        // Each matching (name, field) pair adds 1, so a repeated name counts again. Names [a, b]
        // against fields (a, c) give 1, plus 0x100 because a leads: 257.
        for (final String name : names) {
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].name.equals(name)) {
                    best = new Scored(candidate, best.score + 1);
                }
            }
        }

        // The bonus applies only with two or more names, and requires the first name to be the
        // index's leading field.
        if (names.size() > 1 // at least two names
                && best.score > 0 // some name is matched
                && names.get(0).equals(fields[0].name)) // leading matched
        {
            // Favour indexes whose leading field is the first name.
            best = new Scored(candidate, best.score + 0x100);
        }

        return best;
    }
}
