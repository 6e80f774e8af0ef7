package PriviRo;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The generic part of the driver: accepts its URL prefix and reads the URL's Key=Value; pairs and
 * the given Properties into one case-insensitive PropertyMap.
 */
public abstract class Driver implements java.sql.Driver {
  private final String prefix;

  protected Driver(String prefix) {
    this.prefix = prefix;
  }

  protected abstract Connection newConnection(PropertyMap properties) throws SQLException;

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    PropertyMap properties = PropertyMap.caseInsensitive();
    for (String pair : StringUtil.tokenize(url.substring(prefix.length()), true, ";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        properties.set(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
    if (info != null) {
      for (String name : info.stringPropertyNames()) {
        properties.set(name, info.getProperty(name));
      }
    }
    return newConnection(properties);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
