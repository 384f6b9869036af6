/* Stand-in for Facebook's sign-in service: the dialog error its listener is handed. */
package com.facebook.android;

public class DialogError extends Throwable {
}
