package jp.maio.sdk.android;

/** Stand-in for the maio SDK's failure reasons. */
public enum FailNotificationReason {
    AD_NOT_READY
}
