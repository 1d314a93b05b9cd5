package timezoneapi;

/** Told a device's time zone (onTimeZone) and that a new one was set (onSuccess). All run on the main thread. */
public interface TimeZoneCallback extends ApiCallback {
    /** areaIndex: the zone's index among the strings tz0..tz99, null when none was set. */
    void onTimeZone(String areaIndex);
}
