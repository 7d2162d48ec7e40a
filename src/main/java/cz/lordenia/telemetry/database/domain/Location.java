package cz.lordenia.telemetry.database.domain;

/**
 * Immutable point of longitude, latitude, altitude and angle. The shorter of overloads fill the
 * missing values with 0. For example, Location.of(14.4f, 50.1f) yields altitude 0 and angle 0.
 * MapLogRepository uses that two-argument form for observations.
 */
public class Location {

    private final float longitude;
    private final float latitude;
    private final float altitude;
    private final float angle;

    public static Location of(float longitude, float latitude, float altitude, float angle) {
        return new Location(longitude, latitude, altitude, angle);
    }

    /**
     * Delegates to the four-argument form with angle 0.
     */
    public static Location of(float longitude, float latitude, float altitude) {
        return Location.of(longitude, latitude, altitude, 0);
    }

    public static Location of(float longitude, float latitude) {
        return Location.of(longitude, latitude, 0);
    }


    private Location(final float longitude, final float latitude, final float altitude, final float angle) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.angle = angle;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getAngle() {
        return angle;
    }
}
