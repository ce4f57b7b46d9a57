/*
 * Callback that receives a venue, a floor plan and a message string together.
 */
package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFFloorPlan;
import com.zaldetor.sdk.generated.IFVenue;

public interface OnFloorChangedListener
{
    void floorChanged(IFVenue venue, IFFloorPlan floor, String message);
}
