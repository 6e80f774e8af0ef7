package PriviRo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import org.h2.tools.SimpleResultSet;

/** The rows and columns of one script run; the connection gives its metadata. */
public class BaseResultSet extends SimpleResultSet {
  private final ScriptRun sp;
  private final BaseConnection conn;

  public BaseResultSet(ScriptRun sp, BaseConnection conn) throws SQLException {
    this.sp = sp;
    this.conn = conn;
    for (ResultColumn c : sp.getColumns()) {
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
