/*
 * Holds a parsed SELECT: its select items, the table it reads and the optional WHERE tree. It only
 * stores what the parser gives it and lets callers read it back.
 */
package PriviRo;

import java.util.ArrayList;
import java.util.List;

/** SELECT items FROM table [WHERE condition]. */
public class SelectStatement {
  private final List<SelectColumn> columns;
  private final QueryInfo table;
  private final Criteria where;

  public SelectStatement(List<SelectColumn> columns, QueryInfo table, Criteria where) {
    this.columns = columns;
    this.table = table;
    this.where = where;
  }

  public List<SelectColumn> getColumns() {
    return columns;
  }

  /** The names of the select items, "*" among them for SELECT *. */
  public List<String> getColumnList() {
    List<String> names = new ArrayList<>();
    for (SelectColumn c : columns) {
      // Takes each item's name, so function and expression items add whatever their getName
      // returns.
      names.add(c.getName());
    }
    return names;
  }

  public QueryInfo getTable() {
    return table;
  }

  public String getTableName() {
    // Delegates to the QueryInfo built by the parser.
    return table.getName();
  }

  public Criteria getWhere() {
    // Null when the statement had no WHERE.
    return where;
  }
}
