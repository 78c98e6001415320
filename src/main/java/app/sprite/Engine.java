/*
 * Runs the third demo as a canvas. The constructor loads sheet "0", starts a TaskQueue and queues
 * task 0. paint lays every frame of the sheet out in a grid. A key press stops the queue, frees
 * the sheet's cache and hands control back to the launcher through cMIDlet.exitApp. playSound and
 * stopSound share the static players array and currentSound.
 */
package app.sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import SellaNia.cMIDlet;

/**
 * The third demo's canvas: shows the frames of /BBD0.bsprite and plays its sounds
 * (/BBD<id>.mid) through a TaskQueue until a key ends it.
 */
public class Engine extends Canvas {
    public static int gameState;
    public static boolean cacheAll;
    public static boolean useExtraSlots;
    public static boolean condensedFont;
    public static Image[] imageCache = new Image[150];
    public static int currentSound = -1;
    static Player[] players = new Player[15];
    SpriteSheet sheet;
    TaskQueue queue;

    public Engine() {
        gameState = 5;
        sheet = new SpriteSheet();
        sheet.load("0", false);
        queue = new TaskQueue(this);
        queue.start();
        queue.enqueue(0);
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        SpriteSheet.graphics = g;
        // frameInfo holds 4 bytes per frame, so this is the frame count; with no sheet data it is
        // 0 and nothing is drawn.
        int count = sheet.frameInfo == null ? 0 : sheet.frameInfo.length / 4;
        for (int f = 0; f < count; f++) {
            // Four frames per row, 40 px apart after an 8 px margin: frame 5 lands at (48, 48).
            sheet.paintFrame(f, 8 + (f % 4) * 40, 8 + (f / 4) * 40, 0);
        }
    }

    protected void keyPressed(int key) {
        queue.stop();
        sheet.clearCache();
        gameState = 0;
        cMIDlet.instance.exitApp(true);
    }

    /**
     * Answers false while the current sound still plays, so the queue retries later.
     */
    public boolean playSound(int id) {
        if (currentSound >= 0 && players[currentSound] != null
                && players[currentSound].getState() == Player.STARTED) {
            return false;
        }
        try {
            // A player is created and prefetched the first time an id is played and kept for later
            // plays; id must be below 15.
            if (players[id] == null) {
                players[id] = Manager.createPlayer(getClass().getResourceAsStream(
                        new StringBuffer().append("/BBD").append(id).append(".mid").toString()), "audio/midi");
                players[id].prefetch();
            }
            currentSound = id;
            players[id].start();
        } catch (Exception e) {
        }
        return true;
    }

    public static void stopSound(int id) {
        try {
            // For an id never played the slot is null, and the resulting NullPointerException is
            // absorbed by the empty catch.
            players[id].stop();
        } catch (Exception e) {
        }
    }
}
