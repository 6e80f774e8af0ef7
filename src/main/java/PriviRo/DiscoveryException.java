package PriviRo;

public class DiscoveryException extends ProviderException {
  public DiscoveryException(String message) {
    super(message);
  }
}
