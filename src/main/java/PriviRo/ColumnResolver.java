package PriviRo;

/** Finds the columns of the schema's tables and the values a WHERE gives them. */
public final class ColumnResolver {
  public static ColumnInfo[] getColumns(RequestContext request, String catalog, String schema, String tableName) throws ProviderException {
    return TableResolver.getTable(null, request, null, schema, tableName, true).getColumns().toArray(new ColumnInfo[0]);
  }

  public static ColumnInfo[] getColumnDefinitions(RequestContext request, String catalog, String schema, String tableName) throws ProviderException {
    return getColumns(request, catalog, schema, tableName);
  }

  /** The value that an equality condition of the filter gives the column, or null. */
  public static String getFilterValue(Expression filter, String column) {
    return FilterNode.valueOf(FilterNode.read(filter), column);
  }
}
