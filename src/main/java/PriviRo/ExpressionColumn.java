package PriviRo;

/** A select item that is a binary expression. */
public class ExpressionColumn extends SelectColumn {
  private final Expression expression;

  public ExpressionColumn(Expression expression, String alias) {
    super(null, alias);
    this.expression = expression;
  }

  public Expression getExpression() {
    return expression;
  }
}
