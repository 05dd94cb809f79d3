/*
 * Plain data holder for one message: each field has a getter and setter that store and return the
 * value with no checks or conversion, and no field is derived from another.
 */
package com.cyneren.entities;

import java.io.Serializable;

/**
 * A message as the server describes it. Dates are epoch milliseconds. Serializable so it can
 * travel as an intent extra.
 */
public class MessageEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable across builds as long as the
     * fields stay compatible; change it when a field change breaks that.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String recipientId;
    private String recipientName;
    private String senderId;
    private String senderName;
    private String message;
    private String mediaId;
    private String mediaType;
    private String mediaPath;
    private String status;
    private String teaser;
    /**
     * recipients and favorite are plain ints with no enforced range, so any value a caller sets is
     * kept.
     */
    private int recipients;
    private int favorite;
    /**
     * Read status is a boolean, false until setRead is called.
     */
    private boolean read;
    private long queueDate;
    private long submitted;

    /**
     * A new entity has null strings, zero numbers and dates, and read false until the setters fill
     * it in.
     */
    public MessageEntity() {
    }

    public String getId() {
        return id;
    }

    /**
     * Ids are kept as strings as given; none is checked for null or empty.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Download URL or local path of the media; not sent by the server, so null until set.
     */
    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public int getRecipients() {
        return recipients;
    }

    public void setRecipients(int recipients) {
        this.recipients = recipients;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * 0 is the unset default, and callers cannot tell it apart from a date stored as 0.
     */
    public long getQueueDate() {
        return queueDate;
    }

    public void setQueueDate(long queueDate) {
        this.queueDate = queueDate;
    }

    public long getSubmitted() {
        return submitted;
    }

    public void setSubmitted(long submitted) {
        this.submitted = submitted;
    }
}
