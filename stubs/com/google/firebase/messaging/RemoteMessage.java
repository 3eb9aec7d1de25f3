// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, not served here):
// a push message with its data map, an optional notification part and its header fields. Built with
// RemoteMessage.Builder, so a run can hand one to a FirebaseMessagingService.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;
  private final Notification notification;
  private final String from;
  private final String collapseKey;
  private final String messageId;
  private final String messageType;
  private final byte[] rawData;
  private final long sentTime;

  private RemoteMessage(Builder builder) {
    // Keeps the insertion order, so toString gives "{CMD=...}" for a single CMD entry.
    this.data = Collections.unmodifiableMap(new LinkedHashMap<>(builder.data));
    this.notification = builder.notification;
    this.from = builder.from;
    this.collapseKey = builder.collapseKey;
    this.messageId = builder.messageId;
    this.messageType = builder.messageType;
    this.rawData = builder.rawData;
    this.sentTime = builder.sentTime;
  }

  /** The message's key/value data; empty when it has none. */
  public Map<String, String> getData() {
    return data;
  }

  /** The notification part (title, body...), or null for a data-only message. */
  public Notification getNotification() {
    return notification;
  }

  public String getFrom() {
    return from;
  }

  public String getCollapseKey() {
    return collapseKey;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getMessageType() {
    return messageType;
  }

  public byte[] getRawData() {
    return rawData;
  }

  /** Sending time in milliseconds since the epoch. */
  public long getSentTime() {
    return sentTime;
  }

  @Override
  public String toString() {
    return "RemoteMessage{from=" + from + ", messageId=" + messageId + ", data=" + data
        + ", notification=" + notification + "}";
  }

  /** The notification part of a message. */
  public static final class Notification {
    private final String title;
    private final String body;
    private final String icon;
    private final String sound;
    private final String tag;
    private final String color;
    private final String clickAction;
    private final String channelId;

    public Notification(String title, String body) {
      this(title, body, null, null, null, null, null, null);
    }

    public Notification(String title, String body, String icon, String sound, String tag,
        String color, String clickAction, String channelId) {
      this.title = title;
      this.body = body;
      this.icon = icon;
      this.sound = sound;
      this.tag = tag;
      this.color = color;
      this.clickAction = clickAction;
      this.channelId = channelId;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }

    public String getIcon() {
      return icon;
    }

    public String getSound() {
      return sound;
    }

    public String getTag() {
      return tag;
    }

    public String getColor() {
      return color;
    }

    public String getClickAction() {
      return clickAction;
    }

    public String getChannelId() {
      return channelId;
    }

    @Override
    public String toString() {
      return "Notification{title=" + title + ", body=" + body + "}";
    }
  }

  /** Builds a message; from is the sender (a topic or the project's sender id). */
  public static final class Builder {
    private final Map<String, String> data = new LinkedHashMap<>();
    private Notification notification;
    private final String from;
    private String collapseKey;
    private String messageId;
    private String messageType;
    private byte[] rawData;
    private long sentTime = System.currentTimeMillis();

    public Builder(String from) {
      this.from = from;
    }

    public Builder addData(String key, String value) {
      data.put(key, value);
      return this;
    }

    public Builder setData(Map<String, String> newData) {
      data.clear();
      data.putAll(newData);
      return this;
    }

    public Builder setNotification(Notification newNotification) {
      notification = newNotification;
      return this;
    }

    public Builder setCollapseKey(String newCollapseKey) {
      collapseKey = newCollapseKey;
      return this;
    }

    public Builder setMessageId(String newMessageId) {
      messageId = newMessageId;
      return this;
    }

    public Builder setMessageType(String newMessageType) {
      messageType = newMessageType;
      return this;
    }

    public Builder setRawData(byte[] newRawData) {
      rawData = newRawData;
      return this;
    }

    public Builder setSentTime(long newSentTime) {
      sentTime = newSentTime;
      return this;
    }

    public RemoteMessage build() {
      return new RemoteMessage(this);
    }
  }
}
