// Stand-in for the integration platform's API: the units of timer periods and durations.
package emds.util;

public enum TimeUnit {
    MINUTE, HOUR, DAY
}
