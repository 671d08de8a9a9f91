package com.mibedex.tinylauncher;

/**
 * An alarm that an OnAlarmListener is told of.
 */
class Alarm {
}
