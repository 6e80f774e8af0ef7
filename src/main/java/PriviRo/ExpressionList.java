package PriviRo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Function arguments, or the values of an IN list. */
public class ExpressionList extends Expression {
  private final List<Expression> items = new ArrayList<>();

  public void add(Expression e) {
    items.add(e);
  }

  public Expression get(int i) {
    return items.get(i);
  }

  public int size() {
    return items.size();
  }

  @Override
  public Object eval(Function<String, Object> row) throws ProviderException {
    List<Object> values = new ArrayList<>();
    for (Expression e : items) {
      values.add(e.eval(row));
    }
    return values;
  }
}
