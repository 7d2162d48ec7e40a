/*
 * Holds one stored observation of a unit: its time, unit id, position, speed, heading angle and a
 * JSON object of observed IO values. The static of factory fills the position fields from a
 * Location. Every field except obsId can be changed afterwards through a setter.
 */
package cz.lordenia.telemetry.database.domain;

import io.vertx.core.json.JsonObject;

import java.time.OffsetDateTime;

/**
 * Mutable observation of one unit, as stored in maplog.obs_telemetry. Observed values are keyed by
 * IO id.
 */
public class ObsTelemetry {

    /**
     * Has neither getter nor setter, so only the of factory ever sets it.
     */
    private long obsId;
    private OffsetDateTime timestamp;
    private long unitId;
    private float longitude;
    private float latitude;
    private float altitude;
    private float speed;
    private float angle;
    /**
     * JSON keys are always strings, so an IO id is stored here as its decimal text, for example id
     * 239 under "239".
     */
    private JsonObject observedValues;

    /**
     * Reads location through its getters, so a null location throws NullPointerException before
     * anything is returned.
     */
    public static ObsTelemetry of(long obsId, OffsetDateTime timestamp, long unitId, Location location,
                                  JsonObject observedValues) {
        final ObsTelemetry obs = new ObsTelemetry();
        obs.obsId = obsId;
        obs.setTimestamp(timestamp);
        obs.setUnitId(unitId);
        obs.setLongitude(location.getLongitude());
        obs.setLatitude(location.getLatitude());
        obs.setAltitude(location.getAltitude());
        obs.setAngle(location.getAngle());
        // Keeps the caller's JsonObject reference as given, so later changes to that object show
        // through this observation.
        obs.setObservedValues(observedValues);
        return obs;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(OffsetDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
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

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public JsonObject getObservedValues() {
        return observedValues;
    }

    public void setObservedValues(JsonObject observedValues) {
        this.observedValues = observedValues;
    }
}
