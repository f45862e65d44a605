/*
 * Single-method callback that receives an Alarm instance.
 */
package com.solvero.launcher3;

interface OnAlarmListener {
    void onAlarm(Alarm alarm);
}
