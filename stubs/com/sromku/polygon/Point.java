/*
 * Small working replacement for android-polygon (com.sromku.polygon, not served by the registries):
 * a polygon built vertex by vertex and a ray-casting point-in-polygon test.
 */
package com.sromku.polygon;

public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
