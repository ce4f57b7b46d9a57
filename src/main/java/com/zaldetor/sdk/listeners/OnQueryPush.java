package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFPush;

import java.util.List;

/**
 * Call this interface to create call backs when querying for pushes is finished.
 *
 */
public interface OnQueryPush
{
    /**
     * Call result of querying for IFPush
     *
     * @param pushList
     */
    void onPushSuccess(List<IFPush> pushList);

    /**
     * @param reason (message)
     */
    void onPushFailure(String reason);
}
