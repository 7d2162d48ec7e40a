package cz.lordenia.telemetry.database.domain;

/**
 * Mutable holder of one sensor id, and of fills it through the setter.
 */
public class Sensor {
    private long sensorId;

    public static Sensor of(long sensorId) {
        final Sensor s = new Sensor();
        s.setSensorId(sensorId);
        return s;
    }

    public long getSensorId() {
        return sensorId;
    }

    public void setSensorId(long sensorId) {
        this.sensorId = sensorId;
    }
}
