/*
 * Registers itself with DriverManager when the class loads and opens connections for URLs carrying
 * its prefix.
 */
package cdata.jdbc.microsoftplanner;

import PriviRo.Driver;
import PriviRo.PropertyMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MicrosoftPlannerDriver extends Driver {
  static {
    try {
      DriverManager.registerDriver(new MicrosoftPlannerDriver());
    } catch (SQLException e) {
      // A registration failure makes loading the class fail instead of leaving the driver
      // unregistered.
      throw new ExceptionInInitializerError(e);
    }
  }

  public MicrosoftPlannerDriver() {
    super("jdbc:microsoftplanner:");
  }

  @Override
  protected Connection newConnection(PropertyMap properties) {
    // Every call creates a new connection from the parsed properties.
    return new MicrosoftPlannerConnection(properties);
  }
}
