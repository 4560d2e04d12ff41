package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprNodes.ColumnNode;
import zalsaTix.bytecodes.ExprNodes.ParamRef;
import zalsaTix.bytecodes.ExprNodes.TypedNode;

/**
 * Static helpers for traversing, rewriting and introspecting {@link ExpressionFactory.Node}
 * trees: pre-order iteration with subtree pruning, top-down rewriting, table-name
 * extraction, and a debug tree dump.
 */
public final class ExpressionUtil {

    // ---- Traversal ------------------------------------------------------------

    /**
     * Walks the children of {@code node} pre-order: calls {@code fn} on each child and, when it
     * returns TRUE, recurses into that child's children; returning FALSE prunes that subtree.
     *
     * @param node the root to start walking at
     * @param fn   predicate deciding whether to descend into a node's children
     */
    public static void forEachNode(final ExpressionFactory.Node node, Function<ExpressionFactory.Node, Boolean> fn) {

        // The root itself is never passed to fn, and a null children array is simply skipped.
        if (node.children != null) {
            for (final ExpressionFactory.Node next : node.children) {
                // The result is unboxed, so fn must return TRUE or FALSE, never null.
                if (fn.apply(next)) {
                    ExpressionUtil.forEachNode(next, fn);
                }
            }
        }

    }

    /**
     * Top-down rewriting: hands the node to {@code fn} first; a non-null result replaces the
     * node, otherwise the node is rebuilt over its rewritten children.
     *
     * @param node the root of the tree to rewrite
     * @param fn   maps a node to its replacement, or {@code null} to keep descending
     * @return the rewritten node
     */
    public static ExpressionFactory.Node rewrite(final ExpressionFactory.Node node, Function<ExpressionFactory.Node, ExpressionFactory.Node> fn) {
        // fn sees a parent before its children. A replacement is returned as it is, without
        // descending into it.
        ExpressionFactory.Node tree = fn.apply(node);
        if (tree == null) {

            ExpressionFactory.Node[] children = null;
            // A null children array stays null in the rebuilt node.
            if (node.children != null) {
                children = new ExpressionFactory.Node[node.children.length];
                for (int i = 0; i < children.length; ++i) {
                    children[i] = rewrite(node.children[i], fn);
                }
            }
            // A new node is built even when no child changed.
            tree = node.withChildren(children);
        }

        return tree;

    }

    // ---- Misc -----------------------------------------------------------------

    /**
     * @param node any expression containing a {@code TableIndex} node
     * @return the query name of the found {@code TableIndex} node, or {@code null}
     */
    public static String tableName(final ExpressionFactory.Node node) {

        final ExpressionFactory.Node target = findFirstOfType(node, ExprKind.TABLE_INDEX);
        return (target != null) ? (new ExprNodes.QueryNode(target)).queryName : null;
    }

    /**
     * Finds a node of the given kind below {@code root}. The subtree of a match is not
     * searched further; a later match in another branch replaces an earlier one.
     */
    public static ExpressionFactory.Node findFirstOfType(final ExpressionFactory.Node root, final ExprKind targetType) {
        // A one-element array lets the anonymous callback store the match, because captured locals
        // must be effectively final.
        final ExpressionFactory.Node[] holder = new ExpressionFactory.Node[1];
        forEachNode(root, new Function<ExpressionFactory.Node, Boolean>() {
            @Override
            public Boolean apply(ExpressionFactory.Node candidate) {
                // The root is never tested, and a later match overwrites an earlier one.
                if (candidate.type == targetType) {
                    holder[0] = candidate;
                    return Boolean.FALSE; // do not descend into a match
                }
                return Boolean.TRUE;
            }
        });
        return holder[0];
    }

    // ---- Debug ----------------------------------------------------------------

    /**
     * @param node  the expression to dump
     * @param level the current indent depth (callers pass 0)
     * @return the indented multi-line textual dump of the tree
     */
    public static String dumpTree(final ExpressionFactory.Node node, final int level) {
        final StringBuilder out = new StringBuilder();
        // Each node starts a new line, indented two spaces per level.
        out.append("\r\n");

        for (int i = 0; i < level; i++) {
            out.append("  ");
        }

        if (node == null) {
            // A null node yields only the marker; the line break and indent built above are
            // dropped.
            return " [ ExpNULL ] ";
        } else if (node.type == ExprKind.LOAD_COLUMN) {
            final ColumnNode nameArg = new ColumnNode(node);
            out.append(node.type.toString()).append(" ");
            out.append("[").append(nameArg.column).append("]").append("  ");
        } else if (node.type == ExprKind.CAST) {
            final TypedNode castArg = new TypedNode(node);
            out.append(node.type.toString()).append(" ");
            out.append("[").append(castArg.type).append("]");
            out.append(ExpressionUtil.dumpTree(castArg.value, level + 1));
        } else if (node.type == ExprKind.ARG) {
            final ParamRef nameArg = new ParamRef(node);
            out.append(node.type.toString()).append(" ");
            out.append("[").append(nameArg.paramName).append("]");
        } else if (node.type == ExprKind.CONSTANT) {
            // Constants print their value without the kind label.
            final Object constVal = ((ExpressionFactory.ConstantNode<?>) node).getValue();
            out.append("[ ");
            out.append(constVal);
            out.append(" ]");
        } else {
            out.append(node.type.toString()).append(" ");
            if (node.children != null) {
                for (final ExpressionFactory.Node child : node.children) {
                    out.append(ExpressionUtil.dumpTree(child, level + 1)).append(" ");
                }
            }
        }
        return out.toString();
    }
}
