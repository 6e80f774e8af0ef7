package PriviRo;

public class CacheLookupException extends Exception {
  public CacheLookupException(String message) {
    super(message);
  }
}
