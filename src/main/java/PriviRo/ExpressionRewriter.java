/*
 * Rewrites binary expressions in a query into EXPR function calls whose first argument is the
 * operator as a string literal, followed by the rewritten operands. Nested binaries are converted
 * recursively, and select columns built on such expressions keep their alias and options.
 */
package PriviRo;

class ExpressionRewriter extends ExpressionTransformer {

    @Override
    protected Expression rewriteExpression(Expression expr) throws Exception {
        // For example, a + (b * c) becomes EXPR('+', a, EXPR('*', b, c)); other expression kinds
        // go to the base transformer.
        if (expr instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expr;
            Expression left = binary.getLeft();
            Expression right = binary.getRight();

            ExpressionList params = new ExpressionList();
            params.add(new Literal(LiteralType.STRING, binary.getOperator()));
            params.add(rewriteExpression(left));
            params.add(rewriteExpression(right));
            return new FunctionColumn("EXPR", params);
        }

        return super.rewriteExpression(expr);
    }

    @Override
    protected SelectColumn rewriteFunctionNode(ExpressionColumn node) throws Exception {
        // The cast assumes the node's expression is binary, so the rewritten result is always a
        // FunctionColumn.
        FunctionColumn result = (FunctionColumn) rewriteExpression((BinaryExpression) node.getExpression());

        if (node.hasAlias()) {
            return new FunctionColumn(result.getName(), node.getAlias(), result.getArguments(), result.getOptions());
        } else {
            return new FunctionColumn(result.getName(), result.getArguments(), result.getOptions());
        }
    }

    @Override
    protected SelectColumn rewriteListNode(FunctionColumn node) throws Exception {
        // An EXPR call wrapping a single binary argument is flattened: the new call keeps the
        // outer name, alias and options but takes the operator and operands of the rewritten inner
        // call.
        if (StringUtil.equalsIgnoreCase("EXPR", node.getName()) && node.getArguments().size() == 1 && node.getArguments().get(0) instanceof BinaryExpression) {
            FunctionColumn inner = (FunctionColumn) rewriteExpression(node.getArguments().get(0));
            return new FunctionColumn(node.getName(), node.getAlias(), inner.getArguments(), node.getOptions());
        }

        return super.rewriteListNode(node);
    }
}
