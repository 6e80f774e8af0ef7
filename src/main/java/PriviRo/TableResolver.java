/*
 * Looks tables up by name in PlannerSchema.tables and reads table and column names.
 */
package PriviRo;

/** Finds the tables of the schema. */
public final class TableResolver {
  public static TableInfo getTable(PropertyMap connection, RequestContext request, PropertyMap requestProperties, String schema,
      String tableName, boolean required) throws ProviderException {
    // The lookup uses tableName as given, and the schema argument takes no part in it.
    TableInfo table = PlannerSchema.tables.get(tableName);
    // An unknown table returns null when required is false and throws when it is true.
    if (table == null && required) {
      throw new ProviderException("Table not found: " + tableName);
    }
    return table;
  }

  public static String getTableName(PropertyMap connection, PropertyMap requestProperties, QueryInfo table) {
    return table.getName();
  }

  public static String getColumnName(ColumnInfo column) {
    return column.getName();
  }
}
