package com.galterix.squaregame;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start on the LWJGL3 backend, in a portrait window. Ads fall back to the dummy controller
 * inside SquareGame; the desktop has no URL opener, rate page, permissions or image sharing.
 */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Square Game");
		config.setWindowedMode(720, 1280);
		new Lwjgl3Application(new SquareGame(null, null, null, new DummyNotificationHandler(), null, null), config);
	}
}
