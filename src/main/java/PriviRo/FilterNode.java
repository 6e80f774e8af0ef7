package PriviRo;

import java.util.ArrayList;
import java.util.List;

/** One condition of a WHERE: column = value, or column IN (values), the values joined by commas. */
public class FilterNode {
  public final String column;
  public final String operator;
  public final String value;

  public FilterNode(String column, String value) {
    this(column, "=", value);
  }

  public FilterNode(String column, String operator, String value) {
    this.column = column;
    this.operator = operator;
    this.value = value;
  }

  /** The value that an = node gives the column, or null. */
  public static String valueOf(List<FilterNode> nodes, String column) {
    for (FilterNode node : nodes) {
      if (node.operator.equals("=") && StringUtil.equalsIgnoreCase(node.column, column)) {
        return node.value;
      }
    }
    return null;
  }

  /** The = and IN conditions of a WHERE that all must hold, that is those joined by AND. */
  public static List<FilterNode> read(Criteria where) {
    List<FilterNode> nodes = new ArrayList<>();
    collect(where, nodes);
    return nodes;
  }

  private static void collect(Criteria c, List<FilterNode> nodes) {
    if (!(c instanceof BinaryExpression)) {
      return;
    }
    BinaryExpression b = (BinaryExpression) c;
    if (b.getOperator().equals("AND")) {
      collect(b.getLeft(), nodes);
      collect(b.getRight(), nodes);
    } else if (b.getLeft() instanceof SelectColumn && !(b.getLeft() instanceof FunctionColumn)) {
      String name = ((SelectColumn) b.getLeft()).getName();
      if (b.getOperator().equals("=") && b.getRight() instanceof Literal) {
        nodes.add(new FilterNode(name, ((Literal) b.getRight()).getValue()));
      } else if (b.getOperator().equals("IN")) {
        List<String> values = new ArrayList<>();
        ExpressionList list = (ExpressionList) b.getRight();
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i) instanceof Literal) {
            values.add(((Literal) list.get(i)).getValue());
          }
        }
        nodes.add(new FilterNode(name, "IN", String.join(",", values)));
      }
    }
  }
}
