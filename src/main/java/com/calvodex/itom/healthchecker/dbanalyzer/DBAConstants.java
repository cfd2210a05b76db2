package com.calvodex.itom.healthchecker.dbanalyzer;

public class DBAConstants {
    private DBAConstants() {
    }

    /**
     * The product whose database the analyzer runs on.
     */
    public enum DBAType {
        PPM
    }
}
