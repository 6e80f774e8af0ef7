/*
 * Builds one HTTP request from a property map, sends it through a single shared client and turns
 * the JSON reply into rows. A 2xx body is read with the same map, so the row settings in it apply.
 * Any other status is parsed as an error body and thrown, as a retryable error for 429.
 */
package PriviRo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * One HTTP request, made from request properties: url, httpmethod, postdata, the header:name and
 * header:value pairs, the bearer OAuthAccessToken and the cookies. Its JSON answer becomes rows.
 */
public class SearchOperation {
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  public List<PropertyMap> run(PropertyMap p) throws ProviderException {
    String method = StringUtil.coalesce(p.get("httpmethod"), "GET").toUpperCase();
    String body = p.get("postdata");
    // A body goes out only when postdata is present and the method is not GET, so a POST without
    // postdata is sent empty.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(p.get("url"))).method(method,
        body == null || method.equals("GET") ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    // Names and values are paired by index.
    List<String> names = p.getAll("header:name"), values = p.getAll("header:value");
    for (int i = 0; i < names.size(); i++) {
      request.header(names.get(i), values.get(i));
    }
    if (!StringUtil.isNullOrEmpty(p.get("OAuthAccessToken"))) {
      request.header("Authorization", "Bearer " + p.get("OAuthAccessToken"));
    }
    // authcookie comes first and each cookie pair is appended after "; ". For example, authcookie
    // x=1 with the pair a/b gives "x=1; a=b". With neither, no Cookie header is set.
    String cookie = p.get("authcookie");
    List<String> cookieNames = p.getAll("cookiename#"), cookieValues = p.getAll("cookievalue#");
    for (int i = 0; i < cookieNames.size(); i++) {
      cookie = (cookie == null ? "" : cookie + "; ") + cookieNames.get(i) + "=" + cookieValues.get(i);
    }
    if (cookie != null) {
      request.header("Cookie", cookie);
    }
    HttpResponse<InputStream> response;
    try {
      response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    } catch (IOException | InterruptedException e) {
      throw new ProviderException("The request to " + p.get("url") + " failed: " + StringUtil.getMessage(e));
    }
    int status = response.statusCode();
    if (status / 100 == 2) {
      return read(response.body(), p);
    }
    // Error bodies are read with an empty map, so the request's row settings don't shape them. The
    // message is error_message, else error_description, else "HTTP <status>".
    List<PropertyMap> error = read(response.body(), new PropertyMap());
    String message = error.isEmpty() ? null : StringUtil.coalesce(error.get(0).get("error_message"), error.get(0).get("error_description"));
    message = StringUtil.coalesce(message, "HTTP " + status);
    if (status == 429) {
      RetryableException retry = new RetryableException("429", message);
      // Retry-After is taken as whole seconds: "5" gives 5000 ms, and a missing or non-numeric
      // value falls back to 1, giving 1000.
      retry.setRetryAfter(1000 * StringUtil.toInt(response.headers().firstValue("Retry-After").orElse(null), 1));
      throw retry;
    }
    throw new ProviderException(message);
  }

  private static List<PropertyMap> read(InputStream body, PropertyMap p) {
    JsonHandler handler = new JsonHandler(p);
    // drain consumes the whole stream, and the handler collects rows as the parser reports JSON
    // events.
    new StreamParser(body, handler, 8192, 16, false).drain();
    return handler.getRows();
  }
}
