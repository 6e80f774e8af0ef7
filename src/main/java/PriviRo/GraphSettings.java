package PriviRo;

/** Where Microsoft Graph and its sign-in are; the system properties graph.url and login.url move them. */
public final class GraphSettings {
  public static String baseUrl = System.getProperty("graph.url", "https://graph.microsoft.com/v1.0/");
  public static String loginUrl = System.getProperty("login.url", "https://login.microsoftonline.com/");

  /** Graph takes and gives JSON. */
  public static void setDefaultHeaders(PropertyMap request, PropertyMap connection) {
    request.add("header:name", "Content-Type");
    request.add("header:value", "application/json");
  }
}
