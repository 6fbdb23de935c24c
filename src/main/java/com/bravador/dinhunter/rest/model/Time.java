package com.bravador.dinhunter.rest.model;

/**
 * Read-only response model for the time service. The REST converter fills its fields by matching
 * JSON keys to field names, so renaming a field breaks that mapping. It offers no setters, and the
 * values are read through the getters.
 */
public class Time {

    private String status;
    private String message;
    private String countryCode;
    private String zoneName;
    private String abbreviation;
    private int gmtOffset;
    private int dst;
    private long timestamp;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public int getGmtOffset() {
        return gmtOffset;
    }

    public int getDst() {
        return dst;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
