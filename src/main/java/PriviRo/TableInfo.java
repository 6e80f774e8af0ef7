/*
 * Describes one table as its name and column list, always reported under PlannerSchema.SCHEMA.
 */
package PriviRo;

import java.util.List;

/** A table of the schema and its columns. */
public class TableInfo {
  private final String name;
  private final List<ColumnInfo> columns;

  public TableInfo(String name, List<ColumnInfo> columns) {
    this.name = name;
    this.columns = columns;
  }

  public String getName() {
    return name;
  }

  public String getSchema() {
    return PlannerSchema.SCHEMA;
  }

  public List<ColumnInfo> getColumns() {
    return columns;
  }

  /** Tables carry no properties of their own: each is an entity set. */
  public String getProperty(String name) {
    // Always null, whatever name is asked for.
    return null;
  }
}
