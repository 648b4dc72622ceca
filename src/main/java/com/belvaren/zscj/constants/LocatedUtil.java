/*
 * Computes the great-circle distance in meters with the haversine formula, on a sphere with the
 * Earth's mean radius.
 */
package com.belvaren.zscj.constants;

/**
 * 定位相关的计算
 */
public class LocatedUtil {

    /** 地球平均半径，单位米 */
    private static final double EARTH_RADIUS = 6371000;

    /**
     * 两个经纬度点之间的球面距离（haversine），单位米
     *
     * @param lon1 点1经度
     * @param lat1 点1纬度
     * @param lon2 点2经度
     * @param lat2 点2纬度
     */
    public static double getDistance(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLat = radLat2 - radLat1;
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Math.min clamps sqrt(h) to 1, because rounding can push it just above 1 and asin would
        // then return NaN. For example, one degree of longitude along the equator gives about
        // 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
