package PriviRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a select list: an ExpressionColumn goes to rewriteFunctionNode, a FunctionColumn to
 * rewriteListNode, other columns stay as they are.
 */
class ExpressionTransformer {

  public List<SelectColumn> transform(List<SelectColumn> columns) throws Exception {
    List<SelectColumn> result = new ArrayList<>();
    for (SelectColumn column : columns) {
      if (column instanceof ExpressionColumn) {
        result.add(rewriteFunctionNode((ExpressionColumn) column));
      } else if (column instanceof FunctionColumn) {
        result.add(rewriteListNode((FunctionColumn) column));
      } else {
        result.add(column);
      }
    }
    return result;
  }

  protected Expression rewriteExpression(Expression expr) throws Exception {
    return expr;
  }

  protected SelectColumn rewriteFunctionNode(ExpressionColumn node) throws Exception {
    return node;
  }

  protected SelectColumn rewriteListNode(FunctionColumn node) throws Exception {
    return node;
  }
}
