package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFSegment;

import java.util.List;

/**
 * Success passes a list of segments; error passes only a message.
 */
public interface OnQuerySegments
{
    /**
     * @param venueSegmentDataObject
     */
    void onSegmentSuccess(List<IFSegment> venueSegmentDataObject);

    /**
     * Whenever an error has occurred during getSegments, this method gets called with
     * error message as parameter.
     *
     * @param errorMessage
     */
    void onSegmentError(String errorMessage);
}
