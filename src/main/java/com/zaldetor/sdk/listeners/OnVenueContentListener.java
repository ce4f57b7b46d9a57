package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFContent;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;

/**
 * To inform the caller about any content or wayfinder
 * push scheduled push. This push is of immediate nature.
 */
public interface OnVenueContentListener
{
    /**
     * Venue, content and time push arrive together in a single call.
     */
    void venueContent(IFVenue venue, IFContent content, IFTimePush push);
}
