/*
 * Small working replacement for android-polygon (com.sromku.polygon, not served by the registries):
 * a polygon built vertex by vertex and a ray-casting point-in-polygon test.
 */
package com.sromku.polygon;

import java.util.ArrayList;
import java.util.List;

public class Polygon {

    private final List<Point> mVertices;

    private Polygon(List<Point> vertices) {
        mVertices = vertices;
    }

    public static class Builder {
        private final List<Point> mVertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            mVertices.add(point);
            return this;
        }

        /**
         * Takes any count; the real builder throws below three vertices.
         */
        public Polygon build() {
            return new Polygon(new ArrayList<>(mVertices));
        }
    }

    /**
     * Counts the edges that a ray from the point crosses: an odd count puts the point inside.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = mVertices.size() - 1; i < mVertices.size(); j = i++) {
            Point a = mVertices.get(i);
            Point b = mVertices.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
