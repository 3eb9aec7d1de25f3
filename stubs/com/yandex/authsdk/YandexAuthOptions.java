// Stand-in for com.yandex.authsdk.YandexAuthOptions (com.yandex.android:authsdk, not served here):
// the settings the sign-in service is created with.
package com.yandex.authsdk;

import android.content.Context;

public final class YandexAuthOptions {
  private final Context context;
  private final boolean loggingEnabled;
  private final int oauthTokenType;

  public YandexAuthOptions(Context context, boolean loggingEnabled, int oauthTokenType) {
    this.context = context;
    this.loggingEnabled = loggingEnabled;
    this.oauthTokenType = oauthTokenType;
  }

  public YandexAuthOptions(Context context, boolean loggingEnabled) {
    this(context, loggingEnabled, 0);
  }

  public Context getContext() {
    return context;
  }

  public boolean isLoggingEnabled() {
    return loggingEnabled;
  }

  public int getOauthTokenType() {
    return oauthTokenType;
  }
}
