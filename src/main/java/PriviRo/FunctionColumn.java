package PriviRo;

import java.util.function.Function;

/** A function call. EXPR(op, a, b) is the only one evaluated. */
public class FunctionColumn extends SelectColumn {
  private final ExpressionList arguments;
  private final String options;

  public FunctionColumn(String name, ExpressionList arguments) {
    this(name, null, arguments, null);
  }

  public FunctionColumn(String name, ExpressionList arguments, String options) {
    this(name, null, arguments, options);
  }

  public FunctionColumn(String name, String alias, ExpressionList arguments, String options) {
    super(name, alias);
    this.arguments = arguments;
    this.options = options;
  }

  public ExpressionList getArguments() {
    return arguments;
  }

  public String getOptions() {
    return options;
  }

  @Override
  public Object eval(Function<String, Object> row) throws ProviderException {
    if (!StringUtil.equalsIgnoreCase(getName(), "EXPR") || arguments.size() != 3) {
      throw new ProviderException("Unsupported function: " + getName());
    }
    return BinaryExpression.apply((String) arguments.get(0).eval(row), arguments.get(1).eval(row), arguments.get(2).eval(row));
  }
}
