package com.selleza.javagame.sacredsaber;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class SacredSaber extends MIDlet implements Runnable {
	public GameCanvas gameScreen = null;
	static public final int STATE_IDLE = 0;
	static public final int STATE_LOADED = 1;
	static public final int STATE_ENDED = 2;
	static public final int STATE_ACTIVE = 1;
	private Form loadingForm = null;
	private Gauge loadingGauge = null;
	static public SacredSaber instance = null;

	/**
	 * Valid only after the first startApp has built the gauge and before quit clears instance. The
	 * gauge range is 0 to 100.
	 */
	static public final void setProgress(int value) {
		instance.loadingGauge.setValue(value);
	}

	public void run() {
		try {
			// startApp sets the loading form as current only after starting this thread, so the
			// pause lets that form appear before loading begins.
			Thread.sleep(300);
		} catch (Exception e) {
		}
		Thread.yield();
		gameScreen.loadSprites();
		gameScreen.loadMap();
		setProgress(100);

		// Drops the form before collecting, so its memory can be reclaimed before the game is
		// shown.
		loadingForm = null;
		System.gc();
		Display.getDisplay(this).setCurrent(gameScreen);
		Thread.yield();
		// Resumed only once the canvas is current.
		gameScreen.resumeThread();
	}

	public SacredSaber() {
		// Lets the static setProgress and quit reach this MIDlet.
		instance = this;
	}

	/**
	 * Shows a loading form and starts loading the game in a separate thread
	 * on the first call; later calls show the game screen again.
	 */
	public void startApp() {
		if (gameScreen == null) {
			Runtime.getRuntime().freeMemory();
			loadingForm = new Form("Loading");
			gameScreen = new GameCanvas();
			loadingForm.append("Sacred Saber");
			loadingForm.append("Version 1.0");
			loadingGauge = new Gauge("Loading...", false, 100, 0);
			loadingForm.append(loadingGauge);
			Thread t = new Thread(this);
			t.start();
			Display.getDisplay(this).setCurrent(loadingForm);
		} else {
			Display.getDisplay(this).setCurrent(gameScreen);
		}

	}

	public void pauseApp() {
	}

	/**
	 * Nothing needs to be cleaned up here.
	 * @param unconditional If true, when this method is called, the Midlet must
	 *    cleanup and release all resources. If false the Midlet may throw
	 *    MIDletStateChange exception and remain in Paused state.
	 */
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Destroys the application and notifies the system that it has ended.
	 */
	static public void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, any call to setProgress or quit throws NullPointerException.
		instance = null;
	}

}
