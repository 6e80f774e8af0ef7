/*
 * A select item naming one column, with an optional alias.
 */
package PriviRo;

import java.util.function.Function;

/** A column reference, with an optional alias. */
public class SelectColumn extends Expression {
  private final String name;
  private final String alias;

  public SelectColumn(String name, String alias) {
    this.name = name;
    this.alias = alias;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public boolean hasAlias() {
    // False for a null alias and for an empty one.
    return !StringUtil.isNullOrEmpty(alias);
  }

  @Override
  public Object eval(Function<String, Object> row) throws ProviderException {
    // The value comes from the row lookup by name; the alias plays no part.
    return row.apply(name);
  }
}
