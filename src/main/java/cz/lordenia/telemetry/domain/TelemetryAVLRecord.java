/*
 * Collects one parsed AVL record: time, priority, position, angle, satellite count, speed and its
 * IO elements. A parser fills it through the setters and appends IO elements to the list returned
 * by getIoProperties.
 */
package cz.lordenia.telemetry.domain;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable AVL record as parsed from a tracker packet. IO properties keep the order they were added in.
 */
public class TelemetryAVLRecord {

    /**
     * Instant is offset-free, so comparisons against stored offset timestamps must convert those
     * to Instant first.
     */
    private Instant timestamp;
    private int priority;
    private float longitude;
    private float latitude;
    private float altitude;
    /**
     * Kept as int here, while the stored observation holds its angle as float.
     */
    private int angle;
    private int satellites;
    private int speed;
    /**
     * Final and created at construction, so the list is never null and is never replaced. Appends
     * to it are kept in insertion order.
     */
    private final List<IOProperty> ioProperties = new ArrayList<>();

    public Instant getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getSatellites() {
        return satellites;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Returns the live list rather than a copy, so adding to it is how IO elements get into the
     * record.
     */
    public List<IOProperty> getIoProperties() {
        return ioProperties;
    }
}
