package com.sinaflying.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Start class. Shows one GameCanvas and drives it with a frame loop of about 70 ms a frame.
 */
public class GameMIDlet extends MIDlet implements Runnable {
	/**
	 * Frames run since start. The canvas uses it for blinking prompts.
	 */
	public static int ticks;
	private GameCanvas canvas;
	/**
	 * The thread running the frame loop, or null when stopped. A loop whose thread is no longer
	 * this one ends, so a quick pause and resume never leaves two loops running.
	 */
	private volatile Thread loop;

	/**
	 * The first call makes the canvas; a later call, after pauseApp, only restarts the loop.
	 */
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void pauseApp() {
		loop = null;
	}

	/**
	 * The game's Exit calls notifyDestroyed, which does not call this. A phone then ends the
	 * MIDlet with its threads. MicroEmulator stops painting the ended MIDlet's display instead, so
	 * the loop stops ticking, waiting in serviceRepaints for a paint that never comes.
	 */
	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			ticks++;
			canvas.repaint();
			canvas.serviceRepaints();
			long wait = 70 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
