package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFPush;

/**
 * Receives one IFPush per call, not a list.
 */
public interface OnNewPush
{
    /**
     * When IFPush received or downloaded,this method gets called with given push data as parameter.
     *
     * @param push
     */
    void newPush(IFPush push);
}
