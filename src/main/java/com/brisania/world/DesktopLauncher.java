/*
 * Starts the game in a desktop window of 360 by 640 pixels titled Brisania World, capped at 60
 * foreground frames per second.
 */
package com.brisania.world;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

public class DesktopLauncher
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Brisania World");
		config.setWindowedMode(360,640);
		config.setForegroundFPS(60);
		new Lwjgl3Application(new MainClass(),config);
	}
}
