package PriviRo;

import java.util.List;
import java.util.function.Function;

/**
 * An operator and its operands: AND, OR, NOT (right only), comparisons, IS [NOT] NULL, [NOT] IN,
 * [NOT] LIKE, + - * / and ||. A comparison with a name that is not a column is true: that name is
 * an input only.
 */
public class BinaryExpression extends Expression {
  private final String operator;
  private final Expression left;
  private final Expression right;

  public BinaryExpression(String operator, Expression left, Expression right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  public String getOperator() {
    return operator;
  }

  public Expression getLeft() {
    return left;
  }

  public Expression getRight() {
    return right;
  }

  @Override
  public Object eval(Function<String, Object> row) throws ProviderException {
    switch (operator) {
      case "AND":
        return isTrue(left.eval(row)) && isTrue(right.eval(row));
      case "OR":
        return isTrue(left.eval(row)) || isTrue(right.eval(row));
      case "NOT":
        return !isTrue(right.eval(row));
      default:
        return apply(operator, left.eval(row), right == null ? null : right.eval(row));
    }
  }

  private static boolean isTrue(Object o) {
    return Boolean.TRUE.equals(o);
  }

  public static Object apply(String op, Object a, Object b) throws ProviderException {
    if (a == UNKNOWN || b == UNKNOWN) {
      return Boolean.TRUE;
    }
    switch (op) {
      case "IS":
        return a == null;
      case "IS NOT":
        return a != null;
      case "||":
        return (a == null || b == null) ? null : a.toString() + b;
      case "IN":
      case "NOT IN":
        boolean found = false;
        for (Object o : (List<?>) b) {
          found |= a != null && o != null && compare(a, o) == 0;
        }
        return a != null && found == op.equals("IN");
      case "LIKE":
      case "NOT LIKE":
        if (a == null || b == null) {
          return false;
        }
        String regex = ("\\Q" + b + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(a.toString()).matches() == op.equals("LIKE");
    }
    boolean arithmetic = op.length() == 1 && "+-*/".contains(op);
    if (a == null || b == null) {
      return arithmetic ? null : Boolean.FALSE;
    }
    if (arithmetic) {
      double x = number(a), y = number(b);
      return op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : x / y;
    }
    int c = compare(a, b);
    switch (op) {
      case "=": return c == 0;
      case "<>":
      case "!=": return c != 0;
      case "<": return c < 0;
      case ">": return c > 0;
      case "<=": return c <= 0;
      case ">=": return c >= 0;
      default: throw new ProviderException("Unsupported operator: " + op);
    }
  }

  private static double number(Object o) throws ProviderException {
    try {
      return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString());
    } catch (NumberFormatException e) {
      throw new ProviderException("Not a number: " + o);
    }
  }

  /** Numbers compare by value, everything else as text ignoring case. */
  private static int compare(Object a, Object b) {
    try {
      return Double.compare(number(a), number(b));
    } catch (ProviderException e) {
      return a.toString().compareToIgnoreCase(b.toString());
    }
  }
}
