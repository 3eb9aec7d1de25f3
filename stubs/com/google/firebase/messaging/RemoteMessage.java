// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, not served here):
// a push message with its data map, an optional notification part and the header fields the app
// reads. Built with RemoteMessage.Builder, so a run can hand one to a FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;
  private final Notification notification;
  private final String from;

  private RemoteMessage(Builder builder) {
    // Keeps the insertion order, so toString gives "{CMD=...}" for a single CMD entry.
    this.data = new LinkedHashMap<>(builder.data);
    this.notification = builder.notification;
    this.from = builder.from;
  }

  public Map<String, String> getData() {
    return data;
  }

  /** The notification part, or null for a data-only message. */
  public Notification getNotification() {
    return notification;
  }

  public String getFrom() {
    return from;
  }

  public String getCollapseKey() {
    return null;
  }

  public String getMessageId() {
    return null;
  }

  public String getMessageType() {
    return null;
  }

  public byte[] getRawData() {
    return null;
  }

  public long getSentTime() {
    return 0;
  }

  /** The notification part of a message. */
  public static final class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }

  public static final class Builder {
    private final String from;
    private final Map<String, String> data = new LinkedHashMap<>();
    private Notification notification;

    public Builder(String from) {
      this.from = from;
    }

    public Builder addData(String key, String value) {
      data.put(key, value);
      return this;
    }

    public Builder setNotification(Notification newNotification) {
      notification = newNotification;
      return this;
    }

    public RemoteMessage build() {
      return new RemoteMessage(this);
    }
  }
}
