// Stand-in for com.yandex.authsdk.YandexAuthSdk (com.yandex.android:authsdk, not served here): a
// plain sign-in service. createLoginIntent makes the intent a sign-in app would answer;
// extractToken reads that app's result.
package com.yandex.authsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class YandexAuthSdk {
  /** Action the sign-in app answers. */
  public static final String ACTION_LOGIN = "com.yandex.authsdk.LOGIN";
  /** Extra of a RESULT_OK answer: the token string. */
  public static final String EXTRA_TOKEN = "com.yandex.authsdk.EXTRA_TOKEN";
  /** Extra of an error answer: the error text. Present means failure, whatever the result code. */
  public static final String EXTRA_ERROR = "com.yandex.authsdk.EXTRA_ERROR";
  /** Extra of the login intent: the caller's package. */
  public static final String EXTRA_CALLER_PACKAGE = "com.yandex.authsdk.EXTRA_CALLER_PACKAGE";

  private final Context context;
  private final YandexAuthOptions options;

  public YandexAuthSdk(Context context, YandexAuthOptions options) {
    this.context = context;
    this.options = options;
  }

  /** The intent to start for a result; the sign-in app answers it. */
  public Intent createLoginIntent(YandexAuthLoginOptions loginOptions) {
    Intent intent = new Intent(ACTION_LOGIN);
    intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
    if (options.isLoggingEnabled()) {
      Log.i("IPC ---", "YandexAuthSdk stand-in: login intent " + intent);
    }
    return intent;
  }

  /**
   * The token of a RESULT_OK answer; null on cancel or when the answer holds no token. An answer
   * with EXTRA_ERROR throws YandexAuthException.
   */
  public YandexAuthToken extractToken(int resultCode, Intent data) throws YandexAuthException {
    if (data != null && data.hasExtra(EXTRA_ERROR)) {
      String error = data.getStringExtra(EXTRA_ERROR);
      throw new YandexAuthException(error != null ? error : "unknown error");
    }
    if (resultCode != Activity.RESULT_OK || data == null) {
      return null;
    }
    String value = data.getStringExtra(EXTRA_TOKEN);
    if (value == null) {
      return null;
    }
    return new YandexAuthToken(value);
  }
}
