package PriviRo;

import java.util.function.Function;

/** A node of a parsed statement, evaluated over one row. */
public abstract class Expression implements Criteria {
  /** What a row gives for a name that is not one of its columns. */
  public static final Object UNKNOWN = new Object();

  public abstract Object eval(Function<String, Object> row) throws ProviderException;
}
