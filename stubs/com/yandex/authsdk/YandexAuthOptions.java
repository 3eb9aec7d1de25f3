// Stand-in for com.yandex.authsdk.YandexAuthOptions (com.yandex.android:authsdk, not served here):
// the settings the sign-in service is created with.
package com.yandex.authsdk;

import android.content.Context;

public final class YandexAuthOptions {
  private final boolean loggingEnabled;

  public YandexAuthOptions(Context context, boolean loggingEnabled, int oauthTokenType) {
    this.loggingEnabled = loggingEnabled;
  }

  public boolean isLoggingEnabled() {
    return loggingEnabled;
  }
}
