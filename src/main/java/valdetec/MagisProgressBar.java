/*
 * Draws a strip 4 pixels high showing the current bar and the loop range within the piece, mapping
 * a bar to x as width * bar / barCount. paint stores the current bar's pixel span in fields that
 * refreshBar reads later, so refreshBar depends on the spans of the last paint.
 */
package valdetec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

final class MagisProgressBar extends Canvas {
    MagisProgressBar(ValdeTec magis) {
        super();
        magisX = magis;
    }
    /* repaint only the part between the previous and the current bar */
    public final void refreshBar() {
        // Example: width 400, barCount 20, last painted bar 2 (40..60). At bar 3, barX is 60,
        // which is not below 40, so 40..80 is repainted, covering the old and the new bar. A jump
        // back to bar 0 gives barX 0, so 0..60 is repainted instead.
        int w, barX = ((w = getWidth()) * magisX.currentBar) / magisX.barCount;
        if (barX < barStartX) repaint(barX, 0, barEndX - barX, 4);
        else repaint(barStartX, 0, ((w * (magisX.currentBar + 1)) / magisX.barCount) - barStartX, 4);
    }
    public final void repaintAll() {
        repaint();
    }
    @Override
    public final void paint(Graphics g) {
        width = getWidth();
        loopStartX = (width * magisX.startBar) / magisX.barCount;
        // Without a loop the range runs to the right edge, which leaves the closing dark segment
        // empty.
        loopEndX = magisX.loopEnabled ? ((width * magisX.loopEndBar) / magisX.barCount) : width;
        if (magisX.currentBar < 0) {
            fillSegment(g,         0,   loopStartX, darkGray);
            fillSegment(g, loopStartX,   loopEndX, paleGray);
        }
        else {
            barStartX = (width * magisX.currentBar) / magisX.barCount;
            barEndX = (width * (magisX.currentBar + 1)) / magisX.barCount;
            // A current bar before the loop start is drawn in rust on medium gray. Inside the
            // range, the part already passed is orange and the current bar is peach.
            if (barStartX < loopStartX) {
                fillSegment(g,         0,     barStartX,     darkGray);
                fillSegment(g, barStartX,       barEndX,    rustColor);
                fillSegment(g,   barEndX,   loopStartX,   mediumGray);
                fillSegment(g, loopStartX,   loopEndX,    lightGray);
            }
            else {
                fillSegment(g,         0, loopStartX,     darkGray);
                fillSegment(g, loopStartX,   barStartX,   orangeColor);
                fillSegment(g,   barStartX,   barEndX,    peachColor);
                fillSegment(g,     barEndX,   loopEndX,   lightGray);
            }
        }
        fillSegment(g, loopEndX, width, darkGray);
    }
    private static void fillSegment(Graphics g, int x1, int x2, Color col) {
        // Skips empty or reversed spans, such as a bar that lies exactly on a segment boundary.
        if (x2 > x1) {
            g.setColor(col);
            g.fillRect(x1, 0, x2 - x1, 4);
        }
    }
    private ValdeTec magisX;
    private Color darkGray = new Color(100, 100, 100), mediumGray = new Color(150, 150, 150), rustColor = new Color(200, 130, 100), orangeColor = new Color(255, 140, 60), peachColor = new Color(240, 170, 140), lightGray = new Color(220, 220, 220), paleGray = new Color(210, 210, 210);
    private int loopStartX = 0, barStartX = 0, barEndX = 0, loopEndX = 0, width = 0;
}
