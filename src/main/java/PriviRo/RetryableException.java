/*
 * retryAfter starts at 0, so a throttle with no delay set is retried at once by ScriptRun.select.
 */
package PriviRo;

/** A throttled request (HTTP 429), tried again after retryAfter milliseconds. */
public class RetryableException extends ProviderException {
  private int retryAfter;

  public RetryableException(String code, String message) {
    super(message);
  }

  public int getRetryAfter() {
    return retryAfter;
  }

  public void setRetryAfter(int retryAfter) {
    this.retryAfter = retryAfter;
  }
}
