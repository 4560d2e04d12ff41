package zalsaTix.bytecodes;

/** Creates expression nodes. */
public class ExpressionFactory {

    /** Shared factory instance. */
    public static final ExpressionFactory DEFAULT = new ExpressionFactory();

    /**
     * A constant-valued leaf expression node.
     *
     * @param <T> the constant's Java type
     */
    public static final class ConstantNode<T> extends Node {
        public final T value;

        public ConstantNode(T value) {
            super(ExprKind.CONSTANT);
            this.value = value;
        }

        /** Copying a constant ignores the given children and keeps the value. */
        @Override
        public Node withChildren(Node[] nodes) {
            // The new node has the same value and no children, so rewriting never alters a
            // constant.
            return new ConstantNode<T>(value);
        }

        /** @return the constant value */
        public Object getValue() {
            return this.value;
        }
    }

    /**
     * A generic expression tree node: a {@link ExprKind type} plus child expressions.
     */
    public static class Node {
        public final ExprKind type;
        public final Node[] children;

        /**
         * With no child arguments the array is empty, not null. A null array is kept only when
         * passed in explicitly.
         */
        public Node(ExprKind expressionType, Node... childExpressions) {
            this.type = expressionType;
            // The array is stored as given, so changes the caller makes to it show up in the node.
            this.children = childExpressions;
        }

        /**
         * Builds a new node of the same kind with the supplied children.
         */
        public Node withChildren(Node[] nodes) {
            // Keeps the kind and drops any subclass data, which is why ConstantNode overrides
            // this.
            return new Node(this.type, nodes);
        }

        /**
         * Returns this node as a {@link ConstantNode} of the requested type, or
         * {@code null} when this node is not a constant of that type.
         *
         * @param cls the desired constant value type
         */
        @SuppressWarnings("unchecked")
        public <T> ConstantNode<T> asConstant(Class<T> cls) {
            if (this instanceof ConstantNode) {
                final ConstantNode<?> constant = (ConstantNode<?>) this;
                // A null value never matches. An Integer value is returned for Number.class but
                // gives null for Long.class.
                if (constant.value != null && cls.isAssignableFrom(constant.value.getClass())) {
                    return (ConstantNode<T>) constant;
                }
            }
            return null;
        }

        /** @return the indented multi-line tree dump of this node */
        @Override
        public String toString() {
            return ExpressionUtil.dumpTree(this, 0);
        }
    }

    /**
     * Allocates a new {@link ConstantNode} holding {@code value}.
     *
     * @param <T>   the constant's Java type
     * @param value the constant value
     */
    public <T> ConstantNode<T> constant(T value) {
        return new ConstantNode<T>(value);
    }

    /**
     * Allocates a new generic expression node.
     *
     * @param type     the kind of node
     * @param children the child expressions
     */
    public Node create(ExprKind type, Node... children) {
        return new Node(type, children);
    }
}
