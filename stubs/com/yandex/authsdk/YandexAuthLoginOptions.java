// Stand-in for com.yandex.authsdk.YandexAuthLoginOptions (com.yandex.android:authsdk, not served
// here): options of one login request, made with a Builder.
package com.yandex.authsdk;

public final class YandexAuthLoginOptions {
  public static final class Builder {
    public YandexAuthLoginOptions build() {
      return new YandexAuthLoginOptions();
    }
  }
}
