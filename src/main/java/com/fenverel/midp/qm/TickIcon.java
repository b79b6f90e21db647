/*
 * Draws a black tick about ten pixels wide and thirteen high from the given top-left point: two
 * short lines low on the left, joined by two lines up to the top right.
 */
package com.fenverel.midp.qm;

import javax.microedition.lcdui.Graphics;

/**
 * Icon drawing
 */
public final class TickIcon
{

    /**
     * Draw mark for selected (but not necessarily uploaded) answer
     */
    public static void drawTick(Graphics g, int left, int top)
    {
        g.setColor(0x000000);
        g.drawLine(left, top + 7, left + 1,
                   top + 9);
        g.drawLine(left, top + 7, left + 2,
                   top + 12);
        g.drawLine(left + 2, top + 9, left + 9,
                   top);
        g.drawLine(left + 2, top + 12, left
                   + 9, top);
    }
}
