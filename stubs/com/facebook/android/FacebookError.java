/* Stand-in for Facebook's sign-in service: the error its listener is handed. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
