// Stand-in for com.yandex.authsdk.YandexAuthLoginOptions (com.yandex.android:authsdk, not served
// here): options of one login request, made with a Builder.
package com.yandex.authsdk;

public final class YandexAuthLoginOptions {
  private final String loginHint;

  private YandexAuthLoginOptions(Builder builder) {
    this.loginHint = builder.loginHint;
  }

  /** Account name to offer first, or null. */
  public String getLoginHint() {
    return loginHint;
  }

  public static final class Builder {
    private String loginHint;

    public Builder() {}

    public Builder setLoginHint(String newLoginHint) {
      loginHint = newLoginHint;
      return this;
    }

    public YandexAuthLoginOptions build() {
      return new YandexAuthLoginOptions(this);
    }
  }
}
