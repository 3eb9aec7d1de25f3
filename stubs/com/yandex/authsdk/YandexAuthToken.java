// Stand-in for com.yandex.authsdk.YandexAuthToken (com.yandex.android:authsdk, not served here):
// an OAuth token handed back by the sign-in app.
package com.yandex.authsdk;

public final class YandexAuthToken {
  private final String value;
  private final long expiresIn;

  public YandexAuthToken(String value, long expiresIn) {
    this.value = value;
    this.expiresIn = expiresIn;
  }

  /** The token string. */
  public String getValue() {
    return value;
  }

  /** Lifetime in seconds (0 when the result did not say). */
  public long getExpiresIn() {
    return expiresIn;
  }

  @Override
  public String toString() {
    // The token itself is secret: not printed.
    return "YandexAuthToken{expiresIn=" + expiresIn + "}";
  }
}
