package com.selleza.javagame.slot;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Single MIDlet for the game. startApp builds the screens once, and run() loads images on a
 * background thread so the loading form can be shown meanwhile.
 */
public class SlotMIDlet extends MIDlet implements Runnable
{
	//makes it possible to be referenced from any other class.
	static SlotMIDlet instance;

	//main screens
	SlotCanvas gameCanvas = null;
	GameCanvas menuCanvas = null;
	GradeCanvas gradeCanvas = null;
	HelpCanvas helpCanvas = null;

    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAUSED = 2;

    public static final int STATE_STARTED = 1;

    private Form loadingForm = null;
    private Gauge loadingGauge = null;

	private static final int TRIAL_LIMIT = 29;
	private static final String RECORD_STORE_NAME = "SlotDemo";
	private static final boolean ENABLED = true;

	/**
	 * Constructor.  Stores the singleton instance.
	 */
	public SlotMIDlet() {
		// Screens reach each other through this static, so it is set before any canvas is created.
		instance = this;
	}

    /*
	 * Sets the value of the loading gauge.
     */
    public static final void setLoadingProgress(int amount) {
		// Needs loadingGauge to exist, which startApp ensures before starting the loader thread.
		// The gauge runs from 0 to 100.
		instance.loadingGauge.setValue(amount);
    }
	
	/**
	 * Implements Runnable.  Loads the game images in the background,
	 * then shows the menu screen.
	 */
	public void run() {
		try {
			// The loader thread starts before setCurrent(loadingForm), so this pause gives the
			// form a chance to appear before image loading occupies the thread.
			Thread.sleep(300);
		} catch (Exception e) {}
		
		Thread.yield();

        
		gameCanvas.loadImages();

        setLoadingProgress(100);
        // The form is no longer needed once the menu replaces it, so dropping this reference lets
        // System.gc() reclaim it.
        loadingForm = null; 		// this will release the form resources
		System.gc();
		
		// The animator and menu start only after every image is loaded, because the canvases draw
		// from gameCanvas.images.
		gameCanvas.animator.start();
		Display.getDisplay(this).setCurrent(menuCanvas);
	}
	
	/**
	 * Called by the app manager when the MIDlet starts or resumes.
	 * Counts the launches and shows a notice once the trial limit is exceeded.
	 */
	public void startApp() {	
		int count = readSavedValue();
		// The stored count grows by one on each allowed start, so starts 1 to 30 pass (stored
		// 1..30) and the 31st sees 30 > 29. startApp also runs on every resume, so resumes count
		// too.
		if(ENABLED && count > TRIAL_LIMIT)
		{
			Form form = new Form("訊息");
			form.append("範例遊戲公司所提供的這個遊戲及其他更多的遊戲，即將可透過Club Nokia下載。\r\n請連線至www.club.nokia.com.tw");
			form.addCommand(new Command("OK", Command.OK, 0));
			form.setCommandListener(new CommandListener(){
				public void commandAction(Command c, Displayable d)
				{
					SlotMIDlet.exitApp();
				}		
			});
			
			Display.getDisplay(this).setCurrent(form);
		}
		else
		{
			// Counted and saved before any screen is built, so a start that fails later still uses
			// up one.
			count++;
			if(ENABLED)
				writeSavedValue(count);
		
			// On the first start gameCanvas is null. Later calls are resumes and go straight to
			// the game canvas, or stay on the loading form while run() is still loading.
			if (gameCanvas == null) {			
				loadingForm = new Form("Loading");
	
				gameCanvas = new SlotCanvas();
				menuCanvas = new GameCanvas();
				gradeCanvas = new GradeCanvas();
	
				loadingForm.append("Slot Game");
				loadingForm.append("Version 1.0");

				loadingGauge = new Gauge("Loading...", false, 100, 0);
				loadingForm.append(loadingGauge);
				// The gauge must be appended before this thread starts, since run() calls
				// setLoadingProgress.
				new Thread(this).start();
				Display.getDisplay(this).setCurrent(loadingForm);
			} else {
				gameCanvas.animator.resumeThread();
				if (loadingForm == null)
					Display.getDisplay(this).setCurrent(gameCanvas);
			}
		}
	}

	
	/**
	 * Called by the app manager when the MIDlet is paused.
	 * <p>
	 * Stops the animation.
	 */
	public void pauseApp() {
		// The null check covers a pause that arrives before the first start finished.
		if (gameCanvas != null)
			gameCanvas.animator.pauseThread();
	}
	
	
	/**
	 * Called by the app manager, or if the game wants to shutdown.
	 * <p>
	 * Stops the animator.
	 * 
	 * @param unconditional if true, the MIDlet must cleanup and release all resources.
	 */
	public void destroyApp(boolean unconditional) {
		if (gameCanvas != null)
			gameCanvas.animator.pauseThread();
	}

	/**
	 * Quits the game.
	 * <p>
	 * Releases our singleton.
	 */
	public static void exitApp() {

		// After this, instance is null, so any later static access through it throws
		// NullPointerException.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	/**
	 * Returns the first record parsed as a decimal int. It returns 0 when the store does not exist
	 * (open with false throws), is empty, or holds unparsable data. The store is always closed.
	 */
	public final int readSavedValue()
	{
		RecordStore records = null;
		
		String s = null;
		try
		{
			records = RecordStore.openRecordStore(RECORD_STORE_NAME, false);			
			RecordEnumeration enu = records.enumerateRecords(null, null, false);
			int value = 0;
			if(enu.hasNextElement())
			{
				byte[] data = enu.nextRecord();
				// Decoded with the platform default encoding, matching getBytes() in
				// writeSavedValue.
				s = new String(data);
			}
			
			if(s != null)
			{
				try {
					value = Integer.parseInt(s);
				} catch (Exception e)
				{
					value = 0;
				}
			}
			
			return value;
		} catch (Exception e)
		{
			return 0;
		}
		finally
		{
			try {
				if(records != null)
					records.closeRecordStore();
			} catch (Exception e)
			{}
		}		
	}
	
	/**
	 * Keeps a single record: it overwrites the first enumerated one, or adds one if the store is
	 * empty. Failures are swallowed, so the count may silently not persist.
	 */
	public final void writeSavedValue(int value)
	{
		RecordStore records = null;

		try
		{
			records = RecordStore.openRecordStore(RECORD_STORE_NAME, true);			
			String s = Integer.toString(value);
			byte[] data = s.getBytes();
			if(records.getNumRecords() > 0)
			{
				RecordEnumeration enu = records.enumerateRecords(null, null, false);
				int id = 0;
				if(enu.hasNextElement())
					id = enu.nextRecordId();
				records.setRecord(id, data, 0, data.length);
			}
			else
				records.addRecord(data, 0, data.length);	
		} catch (Exception e)
		{
		}
		finally
		{
			try {
				if(records != null)
					records.closeRecordStore();
			} catch (Exception e)
			{}
		}
	}
}
