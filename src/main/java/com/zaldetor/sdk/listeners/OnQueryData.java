package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;

import java.util.List;

/**
 * Success delivers six lists in a fixed order: venues, floor plans, beacons, areas, contents, time
 * pushes. Error carries only a message, with no response code.
 */
public interface OnQueryData
{
    /**
     * It gets called when data is downloaded successfully with the list
     *
     * @param venueDataObject
     * @param floorPlanDataObject
     * @param beaconDataObject
     * @param areaDataObject
     * @param contentDataObject
     * @param timePushDataObject
     */
    void onSuccess(List<IFVenue> venueDataObject, List<IFFloorPlan> floorPlanDataObject,
                   List<IFBeacon> beaconDataObject, List<IFArea> areaDataObject,
                   List<IFContent> contentDataObject, List<IFTimePush> timePushDataObject);

    /**
     * Whenever an error has occurred during getVenueData, this method gets called with
     * error message as parameter.
     *
     * @param errorMessage
     */
    void onError(String errorMessage);
}
