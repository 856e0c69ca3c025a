package com.selleza.javagame.slot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the slot machine in MicroEmulator's headless host and drives it as the host does: keys
 * go through the host's display and are handled on its event thread, then the shown canvas is
 * painted.
 */
final class Host {
	SlotMIDlet midlet;
	/** what the host showed first, as soon as startApp returned */
	Displayable first;

	/** Starts the MIDlet with an empty record store and waits for the menu. */
	Host start() throws Exception {
		return start(128);
	}

	/** The same on a screen 128 wide and this high. */
	Host start(int height) throws Exception {
		launch(height);
		awaitMenu();
		return this;
	}

	/** Starts the MIDlet and waits only for its first screen. */
	Host launch(int height) throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128",
				String.valueOf(height), SlotMIDlet.class.getName() });
		midlet = SlotMIDlet.instance;
		for (int i = 0; i < 200 && (first = current()) == null; i++)
			Thread.sleep(10);
		return this;
	}

	void awaitMenu() throws Exception {
		for (int i = 0; i < 200 && !(current() instanceof GameCanvas); i++)
			Thread.sleep(50);
	}

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Runs r on the host's event thread and waits for it; errors are rethrown here. */
	void onEventThread(final Runnable r) throws Exception {
		final Throwable[] error = new Throwable[1];
		final Object done = new Object();
		final boolean[] finished = new boolean[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					error[0] = t;
				}
				synchronized (done) {
					finished[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			if (!finished[0])
				done.wait(5000);
		}
		if (!finished[0])
			throw new AssertionError("the host's event thread did not answer");
		if (error[0] instanceof Exception)
			throw (Exception) error[0];
		if (error[0] != null)
			throw new AssertionError(error[0]);
	}

	/** Presses and releases each key as the host does, painting the shown canvas after each. */
	void key(int... codes) throws Exception {
		for (int code : codes) {
			press(code);
			paint();
		}
	}

	/** Presses the key for a game action such as Canvas.DOWN. */
	void action(int gameAction) throws Exception {
		key(midlet.gameCanvas.getKeyCode(gameAction));
	}

	void press(int code) {
		// the host may handle the press, and end the MIDlet, before the release is sent
		DisplayAccess display = access().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Paints the shown canvas, once a screen that the last key set has been shown. */
	void paint() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		onEventThread(new Runnable() {
			public void run() {
				Displayable d = current();
				if (d instanceof Canvas)
					call(d, "paint", Image.createImage(128, 128).getGraphics());
			}
		});
	}

	/** Dismisses the shown alert with its command, as its user does. */
	void dismiss() throws Exception {
		Displayable alert = current();
		access().getDisplayAccess().commandAction((Command) ((Vector) call(alert, "getCommands")).elementAt(0), alert);
		paint();
	}

	/** Reads a field, private ones included, on the event thread. */
	Object get(final Object o, final String name) throws Exception {
		final Object[] value = new Object[1];
		onEventThread(new Runnable() {
			public void run() {
				try {
					value[0] = field(o.getClass(), name).get(o);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return value[0];
	}

	int slot(String name) throws Exception {
		return ((Integer) get(midlet.gameCanvas, name)).intValue();
	}

	void set(final Object o, final String name, final Object value) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				try {
					field(o.getClass(), name).set(o, value);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Waits up to ten seconds for the slot canvas to reach a state. */
	void await(int state) throws Exception {
		for (int i = 0; i < 200 && slot("state") != state; i++)
			Thread.sleep(50);
	}

	/** The first record of a store as text, or null where there is none. */
	static String record(String store) throws Exception {
		RecordStore records;
		try {
			records = RecordStore.openRecordStore(store, false);
		} catch (Exception e) {
			return null;
		}
		try {
			return records.getNumRecords() == 0 ? null : new String(records.enumerateRecords(null, null, false).nextRecord());
		} finally {
			records.closeRecordStore();
		}
	}

	/** Replaces the records of a store by one record. */
	static void write(String store, String text) throws Exception {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (Exception e) {
		}
		RecordStore records = RecordStore.openRecordStore(store, true);
		records.addRecord(text.getBytes(), 0, text.length());
		records.closeRecordStore();
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(Object o, String name, Object... args) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(o, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
