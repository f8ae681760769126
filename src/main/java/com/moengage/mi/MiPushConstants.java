/*
 * String constants for the MiPush module: an inbox task tag and a manufacturer name.
 */
package com.moengage.mi;

public interface MiPushConstants {
    String WRITE_TO_INBOX_TASK_TAG = "WRITE_TO_INBOX_TASK";
    String MANUFACTURER_XIAOMI = "Xiaomi";
}
