/*
 * Holds the chart host, the website host and the base path, shared with the activity.
 */
package com.dordaria.zontrader;

final class BrandProfile {
    static final String HOST = "chart.broker.example";
    static final String WEBSITE = "broker.example";
    static final String BASE = "/chart/";
}
