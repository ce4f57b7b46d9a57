package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;

import java.util.List;

/**
 * Success passes one IFVenue rather than a list, then five lists in OnQueryData's order. onError
 * takes the response code before the message.
 */
public interface OnQueryVenueByID
{
    /**
     * @param venueDataObject     - IFVenue object.
     * @param floorPlanDataObject - Floor plan object.
     * @param beaconDataObject    - Beacon dat object.
     * @param areaDataObject      - Area data object.
     * @param contentDataObject   - Content data object.
     * @param timePushDataObject
     */
    void onSuccess(IFVenue venueDataObject, List<IFFloorPlan> floorPlanDataObject,
                   List<IFBeacon> beaconDataObject, List<IFArea> areaDataObject,
                   List<IFContent> contentDataObject, List<IFTimePush> timePushDataObject);

    /**
     * Whenever an error has occurred during getVenueData, this method gets called with
     * error message as parameter.
     *
     * @param responseCode
     * @param errorMsg
     */
    void onError(int responseCode, String errorMsg);
}
