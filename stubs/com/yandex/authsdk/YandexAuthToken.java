// Stand-in for com.yandex.authsdk.YandexAuthToken (com.yandex.android:authsdk, not served here):
// an OAuth token handed back by the sign-in app.
package com.yandex.authsdk;

public final class YandexAuthToken {
  private final String value;

  public YandexAuthToken(String value) {
    this.value = value;
  }

  /** The token string. */
  public String getValue() {
    return value;
  }
}
