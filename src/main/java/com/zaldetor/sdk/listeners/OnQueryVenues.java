package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFVenue;

import java.util.List;

/**
 * Success carries only venues and contents; onError puts the response code before the message.
 */
public interface OnQueryVenues
{
    /**
     * @param venueDataObject - Venue data object.
     * @param contentList     - content data list.
     */
    void onSuccess(List<IFVenue> venueDataObject, List<IFContent> contentList);

    /**
     * Whenever an error has occurred during getVenueData, this method gets called with
     * error message as parameter.
     *
     * @param responseCode
     * @param errorMsg
     */
    void onError(int responseCode, String errorMsg);
}
