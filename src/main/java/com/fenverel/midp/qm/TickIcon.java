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
    public static void drawTick(Graphics g, int centreX, int centreY)
    {
        // Draws a tick 10 px wide and 13 px tall from the given top-left point, using doubled
        // strokes for thickness.
        g.setColor(0x000000);
        g.drawLine(centreX, centreY + 7, centreX + 1,
                   centreY + 9);
        g.drawLine(centreX, centreY + 7, centreX + 2,
                   centreY + 12);
        g.drawLine(centreX + 2, centreY + 9, centreX + 9,
                   centreY);
        g.drawLine(centreX + 2, centreY + 12, centreX
                   + 9, centreY);
    }
}
