/*
 * Checks start-up and the lifecycle of the slot MIDlet: the loading form and its gauge, the loaded
 * images, and the start count kept in the "SlotDemo" record store. pauseApp and startApp are
 * called straight through the host's MIDlet access rather than by keys, to see how they stop and
 * restart the animator and which screen they show.
 */
package com.selleza.javagame.slot;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void startCountsLoadsTheImagesAndScrollsTheMenuReels() throws Exception {
		Host host = new Host().start();
		assertTrue(host.first instanceof Form);
		// The gauge is the form's third item and reads 100 once loading is done.
		assertEquals(100, ((Gauge) ((Form) host.first).get(2)).getValue());
		assertSame(host.midlet.menuCanvas, host.current());
		assertEquals("1", Host.record("SlotDemo"));
		Image[] images = host.midlet.gameCanvas.images;
		assertEquals(20, images.length);
		assertEquals(20, images[6].getWidth());
		assertEquals(120, images[14].getHeight());
		int offset = host.midlet.menuCanvas.scrollOffset;
		// Polls up to five seconds for the menu reels to move, which shows the animator is
		// running.
		for (int i = 0; i < 100 && host.midlet.menuCanvas.scrollOffset == offset; i++)
			Thread.sleep(50);
		assertTrue(host.midlet.menuCanvas.scrollOffset != offset);
		host.paint();
	}

	@Test
	public void theThirtyFirstStartShowsTheNoticeWhoseOkExits() throws Exception {
		Host host = new Host().start();
		// Each pause and resume counts another start, so these 29 bring the stored count from 1 to
		// 30.
		for (int i = 2; i <= 30; i++) {
			host.access().pauseApp();
			host.access().startApp();
		}
		assertEquals("30", Host.record("SlotDemo"));
		host.access().pauseApp();
		host.access().startApp();
		host.paint();
		// The next start leaves the count at 30 and shows a notice form in place of the menu.
		assertEquals("30", Host.record("SlotDemo"));
		final Form notice = (Form) host.current();
		assertEquals("訊息", notice.getTitle());
		Vector commands = (Vector) Host.call(notice, "getCommands");
		host.access().getDisplayAccess().commandAction((Command) commands.elementAt(0), notice);
		for (int i = 0; i < 100 && SlotMIDlet.instance != null; i++)
			Thread.sleep(50);
		assertNull(SlotMIDlet.instance);
	}

	@Test
	public void pausingStopsTheAnimatorAndResumingShowsTheGame() throws Exception {
		// launch, not start, so the test acts while the loading form is still shown.
		Host host = new Host().launch(128);
		// paused and resumed while the images are still loading: the loading form stays until the
		// menu replaces it
		assertNotNull(host.get(host.midlet, "loadingForm"));
		host.access().pauseApp();
		host.access().startApp();
		host.paint();
		// Resuming during loading keeps the loading form until the menu replaces it.
		assertSame(host.first, host.current());
		host.awaitMenu();
		host.paint();
		assertSame(host.midlet.menuCanvas, host.current());
		assertTrue(host.midlet.gameCanvas.animator.isRunning());

		host.access().pauseApp();
		assertFalse(host.midlet.gameCanvas.animator.isRunning());
		host.access().startApp();
		assertTrue(host.midlet.gameCanvas.animator.isRunning());
		host.paint();
		// Once loading is done, resuming shows the game canvas rather than the menu.
		assertSame(host.midlet.gameCanvas, host.current());
		// The launch and the two resumes each count a start, giving 3.
		assertEquals("3", Host.record("SlotDemo"));
	}
}
