/*
 * A callback with no arguments and no result, for an action run on a schedule.
 */
package com.j150713.tcp;

/**
 * 定时执行的动作
 */
public interface ScheduledAction {
    void run();
}
