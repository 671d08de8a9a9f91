package com.mibedex.tinylauncher;

/**
 * Alarm listener
 */
interface OnAlarmListener {
        /**
         * Method invoked when the alarm is triggered
         */
        void onAlarm(Alarm alarm);
    }
