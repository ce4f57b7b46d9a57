/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.zaldetor.sdk.generated;

public class AreaPoint {
}
