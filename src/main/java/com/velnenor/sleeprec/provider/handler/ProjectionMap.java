package com.velnenor.sleeprec.provider.handler;

import java.util.LinkedHashMap;

/**
 * Maps each column a query may select to itself, for SQLiteQueryBuilder's strict mode.
 */
public class ProjectionMap extends LinkedHashMap<String, String> {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ProjectionMap mMap = new ProjectionMap();

        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}
