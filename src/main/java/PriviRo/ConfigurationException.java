package PriviRo;

public class ConfigurationException extends ProviderException {
  public ConfigurationException(String message) {
    super(message);
  }
}
