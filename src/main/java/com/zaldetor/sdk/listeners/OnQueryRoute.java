/*
 * Route query callback: a list of IFNode on success, or a message on error.
 */
package com.zaldetor.sdk.listeners;

import com.zaldetor.sdk.generated.IFNode;

import java.util.List;

public interface OnQueryRoute
{
    void onSuccess(List<IFNode> nodesList);

    void onError(String errorMessage);
}
