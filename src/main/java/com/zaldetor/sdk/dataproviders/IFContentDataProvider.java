/*
 * Holds no state or behaviour beyond a public no-argument constructor.
 */
package com.zaldetor.sdk.dataproviders;

public class IFContentDataProvider{
	
	
	
	public IFContentDataProvider() {
    }
	
}
