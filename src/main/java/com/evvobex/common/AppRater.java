/*
 * Declares AppRater as an empty class with no fields or methods.
 */
package com.evvobex.common;

public class AppRater {
}
