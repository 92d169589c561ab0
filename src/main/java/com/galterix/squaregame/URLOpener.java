/*
 * Declares a single callback, openURL, which receives the URL string to open.
 */
package com.galterix.squaregame;

public interface URLOpener
{
    public void openURL(String url);
}
