// Stand-in for com.yandex.authsdk.YandexAuthException (com.yandex.android:authsdk, not served
// here): the sign-in app answered with an error.
package com.yandex.authsdk;

public class YandexAuthException extends Exception {
  public YandexAuthException(String error) {
    super(error);
  }
}
