/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.zaldetor.sdk.components;

public class UserAnnotation {
}
