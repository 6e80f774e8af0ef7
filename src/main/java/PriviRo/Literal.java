package PriviRo;

import java.util.function.Function;

public class Literal extends Expression {
  private final LiteralType type;
  private final String value;

  public Literal(LiteralType type, String value) {
    this.type = type;
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public Object eval(Function<String, Object> row) {
    return value;
  }
}
