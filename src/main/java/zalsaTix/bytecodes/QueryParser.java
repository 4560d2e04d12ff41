/*
 * Turns query text made of "from Table", an optional where condition, optional order-by keys and
 * an optional limit into an expression tree. compile caches each tree in the schema index and
 * parses only on a miss. parse normalizes the text, splitClauses cuts it at the clause keywords,
 * and ConditionNode.rewrite folds each clause into the tree. For where and order-by text,
 * parseLogic splits the expression at & | and parentheses into string leaves, which replaceLeaves
 * turns into comparisons and operands. Each '?' becomes a parameter named by the running
 * paramIndex counter, which bindParams later fills.
 */
package zalsaTix.bytecodes;

public final class QueryParser {

    /**
     * Used here only for Ops.NONE, the no-operator marker in parseComparison and parseLogic.
     */
    private static class Ops extends ExprKind {
        protected Ops(int id, String name) {
            super(id, name);
        }
    }

    static char[] delimiters = {' ', '<', '>', '=', '!', '(', ')'};
    /**
     * The position of each marker in this array is its slot in the array splitClauses returns (0
     * table, 1 where, 2 order by, 3 limit). Because the markers include spaces, the later keywords
     * must stand between spaces.
     */
    static String[] clauseKeywords = {"from ", " where ", " order by ", " limit "};
    static String descKeyword = " desc";

    private final String source;
    /**
     * Each nextParam takes the current value, so one parser numbers its parameters 0, 1, 2 in the
     * order they are parsed: where first, then order by, then limit.
     */
    private int paramIndex;

    public QueryParser(final String source) {
        this.source = source;
        this.paramIndex = 0;
    }

    private static class Cursor {
        public final String text;
        public final int pos;

        private Cursor(final String text, final int pos) {
            this.text = text;
            this.pos = pos;
        }

        /**
         * Precondition: a non-space character must follow pos, as the loop has no end check.
         */
        public static Cursor at(String text, int pos) {
            while (text.charAt(pos) == ' ') {
                ++pos;
            }
            return new Cursor(text, pos);
        }

        /**
         * Search that ignores case; an index above zero counts as found and gives a cursor past
         * the marker and the spaces after it, otherwise the cursor stays null.
         */
        public Match find(String marker) {
            int index = indexOfIgnoreCase(text, marker, pos);
            Cursor cursor = (index > 0) ? Cursor.at(text, index + marker.length()) : null;
            Match m = new Match();
            m.index = index;
            m.cursor = cursor;
            return m;
        }
    }

    private static class Match {
        public int index;
        Cursor cursor;
    }

    /**
     * The first call yields the name "0".
     */
    private ExpressionFactory.Node nextParam() {
        String name = Integer.toString(this.paramIndex++);
        return ExprNodes.ParamRef.paramRef(ExpressionFactory.DEFAULT, name);
    }

    /**
     * The cache key is the raw string ql, before normalization. A null parse result goes to
     * Errors.failEmpty; otherwise the new tree is stored.
     */
    public static ExpressionFactory.Node compile(final String ql,
            final Transaction2 tran) {
        ClassRegistry registry = tran.getSchema();
        ClassRegistry.Index index = registry.getIndex();
        ExpressionFactory.Node frmNode = index.acquire(ql);
        if (frmNode == null) {
            frmNode = new QueryParser(ql).buildQuery(registry);
            if (frmNode == null) {
                Errors.failEmpty();
            }
            index.store(ql, frmNode);
        }
        return frmNode;
    }

    private ExpressionFactory.Node buildQuery(final ClassRegistry registry) {
        ExpressionFactory.Node node = parse();
        return ExprNodes.TableNode.tableRef(ExpressionFactory.DEFAULT, node, registry);
    }

    /**
     * Binds nvs to the tree's parameter references, then casts the result to cls.
     */
    public static <T> ExpressionFactory.Node bindParams(Class<T> cls, ExpressionFactory.Node frm,
            Object[] nvs) {
        ExpressionFactory.Node newFrm = ExprNodes.ParamRef.bindArgs(ExpressionFactory.DEFAULT, frm, nvs);
        return ExprNodes.TypedNode.castTo(cls,
                ExpressionFactory.DEFAULT, newFrm);
    }

    public ExpressionFactory.Node parse() {
        ExpressionFactory.Node expr;
        // Shrinks runs of spaces and turns && and || into & and |, the single characters
        // parseLogic splits on.
        String condStr = this.source.trim().replace("   ", " ").replace("  ", " ").replace("&&", "&")
                .replace("||", "|");
        if (QueryParser.startsWithIgnoreCase(condStr, QueryParser.clauseKeywords[0])) {
            final String[] clauses = this.splitClauses(condStr);
            expr = ExprNodes.ConditionNode.field(ExpressionFactory.DEFAULT, clauses[0].trim());

            if (clauses[1] != null) {
                ExpressionFactory.Node whereNode = this.parseExpression(clauses[1]);
                ExpressionFactory.Node returnNode = ExprNodes.ReturnNode.returnOf(ExpressionFactory.DEFAULT, whereNode);
                expr = ExprNodes.ConditionNode.rewrite(ExpressionFactory.DEFAULT, expr, returnNode);
            }
            if (clauses[2] != null) {
                // Keys are split on commas, but a call key such as [a, b] contains commas too. A
                // piece that opens '[' without ']' starts tmpOr, and later pieces are appended
                // with their comma until one holds ']'. Worked: "[a, b] desc, c" splits into "[a",
                // " b] desc" and " c", and the first two rejoin as "[a, b] desc". A second '['
                // while one is open raises SyntaxHelp.
                String[] orderStrArray = clauses[2].trim().split(",");
                StringBuilder tmpOr = null;
                for (String orderStrItem : orderStrArray) {
                    String item = null;
                    if (orderStrItem.indexOf('[') > -1) {
                        if (tmpOr != null) {
                            Object r[] = {clauses[2]};
                            return Message.SyntaxHelp.raise(r);
                        }
                        if (!(orderStrItem.indexOf(']') > -1)) {
                            tmpOr = new StringBuilder(orderStrItem);
                            continue;
                        }
                        item = orderStrItem.trim();
                    }
                    if (item == null) {
                        if (tmpOr != null) {
                            tmpOr.append(',').append(orderStrItem);
                            if (orderStrItem.indexOf(']') > -1) {
                                orderStrItem = tmpOr.toString().trim();
                                tmpOr = null;
                            } else {
                                continue;
                            }
                        }
                    } else {
                        orderStrItem = item;
                    }
                    if (orderStrItem == null) {
                        continue;
                    }
                    orderStrItem = orderStrItem.trim();
                    boolean asc = true;

                    if (QueryParser.endsWithIgnoreCase(orderStrItem, " asc")) {
                        orderStrItem = orderStrItem.substring(0,
                                orderStrItem.length() - " asc".length()).trim();
                    }
                    // Worked: "age desc" has length 8 and " desc" at index 3 = 8 − 5, so asc
                    // becomes false and the key becomes "age". A key no longer than " desc" keeps
                    // asc true.
                    if (orderStrItem.length() > descKeyword.length()) {
                        asc = QueryParser.lastIndexOfIgnoreCase(orderStrItem, descKeyword) != orderStrItem
                                .length()
                                - descKeyword.length();
                        if (!asc) {
                            orderStrItem = orderStrItem.substring(0,
                                    orderStrItem.length() - descKeyword.length());
                        }
                    }
                    ExpressionFactory.Node orderByNode = this.parseExpression(orderStrItem);
                    ExpressionFactory.Node flagNode = ExprNodes.FilterNode.flagged(ExpressionFactory.DEFAULT, orderByNode, asc);
                    expr = ExprNodes.ConditionNode.rewrite(ExpressionFactory.DEFAULT, expr, flagNode);
                }

            }

            // Limit takes a start and an optional length, each a whole number or a '?' parameter;
            // other text raises SyntaxHelp. "limit 10, ?" gives constant 10 and the next
            // parameter, and without a second part lenExpr stays null.
            if (clauses[3] != null) {
                ExpressionFactory.Node lenExpr = null;
                String[] atStrArray = clauses[3].split(",");
                for (int idx = 0; idx < atStrArray.length; ++idx) {
                    atStrArray[idx] = atStrArray[idx].trim();
                }

                ExpressionFactory.Node atExpr;
                try {
                    long value = Long.parseLong(atStrArray[0]);
                    atExpr = toConstant(value);
                } catch (Exception err) {
                    char ch = atStrArray[0].charAt(0);
                    if (ch == '?') {
                        atExpr = nextParam();
                    } else {
                        Object r[] = {clauses[3]};
                        return Message.SyntaxHelp.raise(r);
                    }
                }
                if (atStrArray.length > 1) {
                    try {
                        long value = Long.parseLong(atStrArray[1]);
                        lenExpr = toConstant(value);
                    } catch (Exception err) {
                        char ch = atStrArray[1].charAt(0);
                        if (ch == '?') {
                            lenExpr = nextParam();
                        } else {
                            Object r[] = {clauses[3]};
                            return Message.SyntaxHelp.raise(r);
                        }
                    }
                }

                ExpressionFactory.Node rangeExpr = ExprNodes.RangeNode.range(ExpressionFactory.DEFAULT, atExpr, lenExpr);
                expr = ExprNodes.ConditionNode.rewrite(ExpressionFactory.DEFAULT, expr, rangeExpr);
            }
        } else {
            // Reached when the normalized text does not begin with "from ", in any case.
            Object r[] = {"from",
                condStr};
            return Message.UnexpectedExpression.raise(r);
        }

        return expr;
    }

    /**
     * Wrapping the text in parentheses lets parseLogic's '(' case parse it as one group, which
     * must end at the last character. Worked: "a)" becomes "(a))"; the nested call returns at
     * index 2 and the outer loop returns at index 3, so pos is 3 of 4 and SyntaxHelp is raised.
     */
    private ExpressionFactory.Node parseExpression(final String text) {
        int[] pos = new int[1];
        String str = "(" + text + ")";
        ExpressionFactory.Node node = parseLogic(str, pos, str.length());
        if (pos[0] != str.length()) {
            Object r[] = {str};
            return Message.SyntaxHelp.raise(r);
        } else {
            return this.replaceLeaves(node);
        }
    }

    /**
     * Each string leaf that parseLogic left is parsed into a comparison.
     */
    private ExpressionFactory.Node replaceLeaves(ExpressionFactory.Node node) {
        return ExpressionUtil.rewrite(node, new Function<ExpressionFactory.Node, ExpressionFactory.Node>() {
            @Override
            public ExpressionFactory.Node apply(ExpressionFactory.Node t) {
                if (t instanceof ExpressionFactory.ConstantNode) {
                    Object v = ((ExpressionFactory.ConstantNode) t).getValue();
                    if (v instanceof String) {
                        String seg = (String) v;
                        return parseComparison(seg);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Splits a leaf at its first operator character; for <=, >=, == and != skip is set so the
     * right operand begins after both characters. Worked: "age >= ?" splits at index 4 into "age "
     * and " ?" with GREATER_EQUAL. =>, =<, =! and a lone '!' raise SyntaxHelp, and a leaf with no
     * operator becomes a single operand.
     */
    private ExpressionFactory.Node parseComparison(String segment) {
        ExprKind op = Ops.NONE;
        String left = null;
        String right = null;
        for (int piv = 0; piv < segment.length(); ++piv) {
                int skip = 0;
            switch (segment.charAt(piv)) {
                case '<': {
                    op = (segment.charAt(piv + 1) == '=') ? ExprKind.LESS_EQUAL : ExprKind.LESS;
                    if (segment.charAt(piv + 1) == '=') {
                        ++skip;
                    }
                    break;
                }
                case '>': {
                    op = (segment.charAt(piv + 1) == '=') ? ExprKind.GREATER_EQUAL : ExprKind.GREATER;
                    if (segment.charAt(piv + 1) == '=') {
                        ++skip;
                    }
                    break;
                }
                case '=': {
                    op = ExprKind.EQUAL;
                    if (segment.charAt(piv + 1) == '=') {
                        ++skip;
                    } else if (segment.charAt(piv + 1) == '>'
                            || segment.charAt(piv + 1) == '<'
                            || segment.charAt(piv + 1) == '!') {
                        Object r[] = {segment};
                        return Message.SyntaxHelp.raise(r);
                    }
                    break;
                }
                case '!': {
                    op = (segment.charAt(piv + 1) == '=') ? ExprKind.NOT_EQUAL
                            : Message.SyntaxHelp.raise(new Object[]{segment});
                    ++skip;
                    break;
                }
                case '&': {
                    op = ExprKind.AND;
                    break;
                }
                case '|': {
                    op = ExprKind.OR;
                    break;
                }
                default:
                    continue;
            }
            left = segment.substring(0, piv);
            right = segment.substring(piv + skip + 1);
            if (Ops.NONE != op) {
                break;
            }
        }

        if (Ops.NONE == op) {
            return this.parseOperand(segment);
        } else {
            ExpressionFactory.Node leftNode = parseOperand(left);
            ExpressionFactory.Node rightNode = parseOperand(right);
            return ExprNodes.BinaryNode.buildBinary(ExpressionFactory.DEFAULT, leftNode, op, rightNode);
        }
    }

    /**
     * "[...]" becomes a call whose function is a fresh parameter; its items become parameters
     * ('?') or columns, and empty items are skipped. "?[...]" parses only the bracket part, so
     * with the counter at 0, "?[a, ?]" gives function "0", column a and parameter "1". A '?'
     * without '[' becomes the next parameter, ignoring any text after it, and any other text is a
     * column name.
     */
    private ExpressionFactory.Node parseOperand(String text) {
        String operStr = text.trim();
        if (operStr.length() < 1) {
            Object r[] = {"expected ?"};
            return Message.SyntaxHelp.raise(r);
        } else if (operStr.charAt(0) == '[') {
            if (operStr.charAt(operStr.length() - 1) == ']') {
                ExpressionFactory.Node funcNode = this.nextParam();
                String[] itemStrArray = operStr.substring(1,
                        operStr.length() - 1).split(",");
                ObjectList<ExpressionFactory.Node> argList = new ObjectList<ExpressionFactory.Node>();
                for (int idx = 0; idx < itemStrArray.length; ++idx) {
                    String itemStr = itemStrArray[idx].trim();
                    if (itemStr.equals("")) {
                        continue;
                    }
                    if (itemStr.charAt(0) == '?') {
                        argList.add(this.nextParam());
                    } else {
                        ExpressionFactory.Node columnNode = ExprNodes.ColumnNode.column(ExpressionFactory.DEFAULT, itemStr);
                        argList.add(columnNode);
                    }
                }
                return ExprNodes.CallNode.call(ExpressionFactory.DEFAULT, funcNode,
                        argList.toArray(ExpressionFactory.Node.class));
            } else {
                Object r[] = {operStr};
                return Message.SyntaxHelp.raise(r);
            }
        } else if (operStr.charAt(0) == '?') {
            int idx = operStr.indexOf('[');
            if (idx > 0) {
                return this.parseOperand(operStr.substring(idx));
            } else {
                return this.nextParam();
            }
        } else {
            return ExprNodes.ColumnNode.column(ExpressionFactory.DEFAULT, operStr);
        }
    }

    private <T> ExpressionFactory.ConstantNode<T> toConstant(T value) {
        return ExpressionFactory.DEFAULT.constant(value);
    }

    /**
     * Only the space character counts; null and "" are blank too.
     */
    private boolean isBlank(final String text) {
        if ((text == null) || (text.equals(""))) {
            return true;
        }
        for (int idx = 0; idx < text.length(); ++idx) {
            if (text.charAt(idx) != ' ') {
                return false;
            }
        }
        return true;
    }

    /**
     * & | ( ) are the only separators, and the text between them is kept as a string constant.
     * Operands combine strictly left to right with no precedence, so "a & b | c" yields ((a & b) |
     * c). A '(' recurses, and the nested call returns on its matching ')' with cursor[0] pointing
     * at it. cursor is an array so that progress made inside the recursion is shared with the
     * caller. Text before '(', or two operands with no operator between them, raises SyntaxHelp.
     */
    private ExpressionFactory.Node parseLogic(final String text,
            final int[] cursor, final int end) {
        // valueLeft holds the result built so far, valueRight the pending right operand
        ExpressionFactory.Node valueLeft = null;
        ExpressionFactory.Node valueRight = null;
        int pivot = cursor[0];
        ExprKind op = Ops.NONE;
        while (cursor[0] < end) {
            char ch = text.charAt(cursor[0]);
            switch (ch) {
                case '&':
                case '|':
                case '(':
                case ')': {
                    ExpressionFactory.Node single;
                    if (ch == '(') {
                        String segment = text.substring(pivot, cursor[0]);
                        if (!this.isBlank(segment)) {
                            Object r[] = {text};
                            return Message.SyntaxHelp.raise(r);
                        }
                        ++cursor[0];
                        single = this.parseLogic(text, cursor, end);
                        if (valueLeft != null) {
                            valueRight = single;
                            single = valueLeft;
                        }
                    } else {
                        String segment = text.substring(pivot, cursor[0]);
                        if (!this.isBlank(segment)) {
                            if (valueLeft == null) {
                                single = this.toConstant(segment);
                            } else {
                                valueRight = this.toConstant(segment);
                                single = valueLeft;
                            }
                        } else {
                            single = valueLeft;
                        }
                    }
                    pivot = cursor[0] + 1;
                    if (single != null && valueRight != null) {
                        if (op == Ops.NONE) {
                            Object r[] = {text};
                            return Message.SyntaxHelp.raise(r);
                        } else {
                            valueLeft = ExprNodes.BinaryNode.buildBinary(ExpressionFactory.DEFAULT, single, op, valueRight);
                            op = Ops.NONE;
                            valueRight = null;
                        }
                    } else {
                        valueLeft = single;
                    }
                    switch (ch) {
                        case '&': {
                            op = ExprKind.AND;
                            break;
                        }
                        case '|': {
                            op = ExprKind.OR;
                            break;
                        }
                        case ')': {
                            return valueLeft;
                        }
                    }
                }
            }
            // After a nested group, this steps past its ')'.
            ++cursor[0];
        }
        return valueLeft;
    }

    /**
     * After "from ", searches from the cursor for " where ", " order by " and " limit ", in that
     * order; each keyword found closes the previous slot, and a missing one leaves its slot null.
     * Without " where ", the first space of the table part splits off the condition: "from Person
     * age > ?" gives table "Person" and where "age > ?".
     */
    private String[] splitClauses(final String text) {
        String[] clauses = new String[QueryParser.clauseKeywords.length];
        Cursor cursor = Cursor.at(text, QueryParser.clauseKeywords[0].length());
        int last = 0;
        for (int idx = 1; idx < QueryParser.clauseKeywords.length; ++idx) {
            Match m = cursor.find(QueryParser.clauseKeywords[idx]);
            if (m.index > 0) {
                clauses[last] = text.substring(cursor.pos, m.index);
                cursor = m.cursor;
                last = idx;
            }
        }
        clauses[last] = text.substring(cursor.pos);

        if (clauses[1] == null) {
            String tablePart = clauses[0].trim();
            int idx = tablePart.indexOf(' ');
            if (idx > 0) {
                clauses[0] = tablePart.substring(0, idx);
                clauses[1] = tablePart.substring(idx + 1);
            } else {
                clauses[0] = tablePart;
            }
        }
        return clauses;
    }

    /**
     * These helpers lowercase both strings before comparing, so matches ignore case.
     */
    private static boolean startsWithIgnoreCase(String source, String target) {
        return source.toLowerCase().startsWith(target.toLowerCase());
    }

    private static boolean endsWithIgnoreCase(String source, String target) {
        return source.toLowerCase().endsWith(target.toLowerCase());
    }

    private static int lastIndexOfIgnoreCase(String source, String target) {
        return source.toLowerCase().lastIndexOf(target.toLowerCase());
    }

    private static int indexOfIgnoreCase(String source, String target,
            int fromIndex) {
        return source.toLowerCase().indexOf(target.toLowerCase(), fromIndex);
    }
}
