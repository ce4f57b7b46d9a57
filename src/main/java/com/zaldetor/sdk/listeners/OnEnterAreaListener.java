package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFContent;

/**
 * Entering and leaving both pass the area together with its content.
 */
public interface OnEnterAreaListener
{
    /**
     * User enters an area
     *
     * @param area
     * @param content
     */
    void areaEntered(IFArea area, IFContent content);

    /**
     * User leaves an area
     *
     * @param area
     * @param content
     */
    void areaLeft(IFArea area, IFContent content);

}
