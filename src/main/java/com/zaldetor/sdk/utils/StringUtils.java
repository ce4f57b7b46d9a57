/*
 * Concatenates the arguments' string forms in order, and a null argument appends the text null.
 */
package com.zaldetor.sdk.utils;

public class StringUtils {
	public static String addStrings(Object... objects ) {
	    StringBuilder sb = new StringBuilder();
	    for (Object o : objects ) {
	        sb.append(o);

	    }

	    return sb.toString();
	}
}
