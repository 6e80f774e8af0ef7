package PriviRo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import org.h2.tools.SimpleResultSet;

/** The rows and columns of one script run; the connection gives its metadata. */
public class zfc extends SimpleResultSet {
  private final fib sp;
  private final rfc conn;

  public zfc(fib sp, rfc conn) throws SQLException {
    this.sp = sp;
    this.conn = conn;
    for (vgb c : sp.getColumns()) {
      addColumn(c.getName(), c.getSqlType(), c.getSize(), 0);
    }
    for (ResultRow row : sp.getRows()) {
      addRow(row.getValues());
    }
  }

  @Override
  public ResultSetMetaData getMetaData() {
    try {
      return conn.newMetaData(sp.getColumns(), sp.getQueryInfo());
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
