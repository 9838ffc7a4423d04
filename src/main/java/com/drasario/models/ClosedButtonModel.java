/*
 * Carries one button's settings as plain fields set and read through accessors with no checks.
 * Every field starts as null, or 0 for priority, until its setter runs, and every setter accepts
 * null.
 */
package com.drasario.models;

/**
 * One button of the closed screen. Priority and destination name are stored but never read.
 */
public class ClosedButtonModel {
    private int priority;
    private String type;
    private String destinationName;
    private String appId;
    private String url;
    private String buttonText;
    /**
     * The three fallback fields have no logic tying them to url or appId; any pairing between them
     * is kept by the code that fills and reads this object.
     */
    private String fallbackUrl;
    private String fallbackUrlWarningButtonText;
    private String fallbackUrlWarningMessage;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public String getFallbackUrlWarningButtonText() {
        return fallbackUrlWarningButtonText;
    }

    public void setFallbackUrlWarningButtonText(String fallbackUrlWarningButtonText) {
        this.fallbackUrlWarningButtonText = fallbackUrlWarningButtonText;
    }

    public String getFallbackUrlWarningMessage() {
        return fallbackUrlWarningMessage;
    }

    public void setFallbackUrlWarningMessage(String fallbackUrlWarningMessage) {
        this.fallbackUrlWarningMessage = fallbackUrlWarningMessage;
    }
}
