/*
 * An immutable name, schema and catalog; for a procedure run, ScriptRun builds one with the
 * Planner schema and a null catalog.
 */
package PriviRo;

/** What a query ran on: its table, schema and catalog. */
public class QueryInfo {
  private final String name;
  private final String schema;
  private final String catalog;

  public QueryInfo(String name, String schema, String catalog) {
    this.name = name;
    this.schema = schema;
    this.catalog = catalog;
  }

  public String getName() {
    return name;
  }

  public String getSchema() {
    return schema;
  }

  public String getCatalog() {
    return catalog;
  }
}
