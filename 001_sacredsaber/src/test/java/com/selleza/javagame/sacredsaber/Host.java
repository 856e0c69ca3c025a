package com.selleza.javagame.sacredsaber;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host and drives it as the host does: keys go through
 * the host's display and are handled on its event thread, after which the shown screen is painted.
 */
final class Host {
	SacredSaber midlet;
	GameCanvas canvas;
	/** what the host showed first, as soon as startApp returned */
	Displayable first;

	/** Starts the MIDlet with an empty record store and waits for the game canvas. */
	Host start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128",
				SacredSaber.class.getName() });
		for (int i = 0; i < 200 && (first = current()) == null; i++)
			Thread.sleep(10);
		for (int i = 0; i < 200 && !(current() instanceof GameCanvas); i++)
			Thread.sleep(50);
		midlet = SacredSaber.instance;
		canvas = (GameCanvas) current();
		return this;
	}

	/** From the intro: the title, a new game and its opening dialogue closed; no random fights. */
	Host walking() throws Exception {
		key('7', '5');
		closeMessage();
		set("encounterCountdown", Integer.valueOf(1000));
		return this;
	}

	/** Puts the player on a floor and cell, facing 0. */
	void place(int floor, int position) throws Exception {
		set("floor", Integer.valueOf(floor));
		set("position", Integer.valueOf(position));
		set("facing", Integer.valueOf(0));
	}

	String text() throws Exception {
		StringBuffer b = new StringBuffer();
		String[] lines = (String[]) get("lines");
		for (int i = 0; i < lines.length; i++)
			b.append(lines[i]).append('|');
		return b.toString();
	}

	Displayable current() throws Exception {
		SacredSaber m = SacredSaber.instance;
		return m == null ? null : Display.getDisplay(m).getCurrent();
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

	/** Presses and releases a key as the host does, then paints the shown canvas. */
	void key(int... codes) throws Exception {
		for (int code : codes) {
			press(code);
			paint();
		}
	}

	void press(int code) {
		// the host may handle the press, and end the MIDlet, before the release is sent
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Presses the digit keys of a string such as "2285". */
	void keys(String digits) throws Exception {
		for (char c : digits.toCharArray())
			key(c);
	}

	void paint() throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				Displayable d = Display.getDisplay(midlet).getCurrent();
				if (d instanceof Canvas)
					call(d, "paint", Image.createImage(128, 128).getGraphics());
			}
		});
	}

	int getInt(String field) throws Exception {
		return ((Integer) get(field)).intValue();
	}

	Object get(final String field) throws Exception {
		final Object[] value = new Object[1];
		onEventThread(new Runnable() {
			public void run() {
				value[0] = read(canvas, field);
			}
		});
		return value[0];
	}

	void set(final String field, final Object value) throws Exception {
		onEventThread(new Runnable() {
			public void run() {
				try {
					field(canvas.getClass(), field).set(canvas, value);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Calls a private method of the canvas on the event thread. */
	Object invoke(final String name, final Object... args) throws Exception {
		final Object[] value = new Object[1];
		onEventThread(new Runnable() {
			public void run() {
				value[0] = call(canvas, name, args);
			}
		});
		return value[0];
	}

	/** Makes the game's dice return the given rolls, then zero. */
	void rolls(final int... values) throws Exception {
		set("rng", new Random() {
			int next;

			public int nextInt() {
				return next < values.length ? values[next++] : 0;
			}
		});
	}

	/** Steps into a random fight with the floor's pick roll and closes its opening message. */
	void encounter(int pick) throws Exception {
		set("encounterCountdown", Integer.valueOf(0));
		rolls(0, pick);
		int before = getInt("position");
		key('2');
		if (getInt("position") == before)
			key('8');
		key('9');
	}

	/** Pages a message to its end and closes it. */
	void closeMessage() throws Exception {
		while (getInt("screenState") == 4 && getInt("scrollBase") + 2 < ((String[]) get("lines")).length)
			key('8');
		key('5');
	}

	/** Pages a message to its choice and picks option 0 or 1. */
	void choose(int option) throws Exception {
		while (getInt("cursor") == -1)
			key('8');
		key(option == 0 ? '2' : '8');
		key('5');
	}

	static Object read(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(Object o, String name, Object... args) {
		for (Method m : o.getClass().getDeclaredMethods()) {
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
		throw new IllegalArgumentException(name);
	}
}
