/*
 * A mutable holder for one device answer or event, compared and hashed by all five string fields.
 * Because the setters change equals and hashCode, changing an instance while it is a key in a
 * HashMap or HashSet leaves it in the wrong bucket.
 */
package com.interfaces.helpers;

import java.util.Objects;

/**
 * One answer or pushed event from the device: its headers and its JSON body.
 */
public class ControlResponseOrEvent {
    private String json;
    private String className;
    private String status;
    private String contentType;
    private String token;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rejects null and accepts subclasses.
        if (!(o instanceof ControlResponseOrEvent)) return false;
        ControlResponseOrEvent that = (ControlResponseOrEvent) o;
        // Objects.equals counts two nulls as equal, so two unset fields match.
        return Objects.equals(json, that.json) && Objects.equals(className, that.className)
                && Objects.equals(status, that.status) && Objects.equals(contentType, that.contentType)
                && Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hashes; a
        // null field hashes as 0.
        return Objects.hash(json, className, status, contentType, token);
    }

    @Override
    public String toString() {
        // The token and the full JSON body both appear in the text, so logging an instance writes
        // them out.
        return "ControlResponseOrEvent{className=" + className + ", status=" + status + ", contentType=" + contentType
                + ", token=" + token + ", json=" + json + "}";
    }
}
