package com.misarel.gsp.android;

/**
 * The type SdkApiHive builds a channel's SDK class as.
 */
public interface SdkApi {
}
