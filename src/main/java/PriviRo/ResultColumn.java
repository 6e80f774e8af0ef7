/*
 * Describes one output column and converts a row's text into that column's Java type.
 */
package PriviRo;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;

/** A result column: name, SQL type, type name, size and table. */
public class ResultColumn {
  private final String name;
  private final int sqlType;
  private final int size;
  private final String table;

  public ResultColumn(String name, int sqlType, int size, String table) {
    this.name = name;
    this.sqlType = sqlType;
    this.size = size;
    this.table = table;
  }

  public String getName() {
    return name;
  }

  public int getSqlType() {
    return sqlType;
  }

  public String getTypeName() {
    return typeName(sqlType);
  }

  static String typeName(int sqlType) {
    // Goes through JDBCType, so Types.INTEGER gives integer; a code that JDBCType doesn't know
    // throws IllegalArgumentException.
    return java.sql.JDBCType.valueOf(sqlType).getName().toLowerCase();
  }

  public int getSize() {
    return size;
  }

  public String getTable() {
    return table;
  }

  /** A row's text value as this column's Java type. */
  public Object toValue(Object value) {
    // Values that are already typed, or null, pass through unchanged.
    if (!(value instanceof String)) {
      return value;
    }
    String s = (String) value;
    switch (sqlType) {
      // Boolean.valueOf gives true only for true in any case; Integer and Double throw
      // NumberFormatException on bad text, and timestamps need ISO-8601 instant text.
      case Types.BOOLEAN: return Boolean.valueOf(s);
      case Types.INTEGER: return Integer.valueOf(s);
      case Types.DOUBLE: return Double.valueOf(s);
      case Types.TIMESTAMP: return Timestamp.from(Instant.parse(s));
      default: return s;
    }
  }
}
