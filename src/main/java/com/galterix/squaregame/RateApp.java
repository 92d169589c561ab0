/*
 * Lets the game open an app's rating page without tying itself to a platform.
 */
package com.galterix.squaregame;

public interface RateApp
{
	void openRateAppPage(String appName);
}
