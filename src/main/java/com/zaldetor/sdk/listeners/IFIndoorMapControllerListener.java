/*
 * Callback set for indoor map events: entering or exiting areas, entering floors, floor plans
 * added to the map, route node lists, changes in target distance and heading, and camera positions
 * after map drags.
 */
package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFNode;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;

public interface IFIndoorMapControllerListener
{
    void didEnterArea(IFArea area);

    void didExitArea(IFArea area);

    void didEnterFloor(IFFloorPlan floor);

    void didChangeTargetNodeDistance(double distance);

    void didChangeTargetTotalDistance(double distance);

    void didChangeTargetHeading(int heading);

    void didAddFloorPlanInMap(IFFloorPlan floor);

    void nodesInRoute(List<IFNode> nodes);

    /**
     * Receives the Google Maps CameraPosition for a map drag.
     */
    void didDragMap(CameraPosition position);

}
