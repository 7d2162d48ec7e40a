/*
 * Pairs a numeric unit id with its IMEI string. The constructor is private, so instances come only
 * from Unit.of, and neither field can change once it is built.
 */
package cz.lordenia.telemetry.database.domain;

/**
 * Immutable tracker unit, known by its IMEI.
 */
public class Unit {

    private final long unitId;
    private final String imei;

    public static Unit of(long unitId, String imei) {
        return new Unit(unitId, imei);
    }

    private Unit(long unitId, String imei) {
        this.unitId = unitId;
        this.imei = imei;
    }

    public long getUnitId() {
        return unitId;
    }

    public String getImei() {
        return imei;
    }
}
