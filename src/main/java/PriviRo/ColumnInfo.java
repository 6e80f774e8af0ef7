package PriviRo;

import java.util.Map;

/** A column of a table of the schema. */
public class ColumnInfo extends ResultColumn {
  private final boolean key;
  private final Map<String, String> properties;

  public ColumnInfo(String table, String name, int sqlType, boolean key, Map<String, String> properties) {
    super(name, sqlType, sqlType == java.sql.Types.VARCHAR ? 2000 : 0, table);
    this.key = key;
    this.properties = properties;
  }

  public boolean isKey() {
    return key;
  }

  public int getDataType() {
    return getSqlType();
  }

  public String getProperty(String name) {
    return properties.get(name);
  }
}
