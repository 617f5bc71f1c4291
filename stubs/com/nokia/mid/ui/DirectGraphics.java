/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. fillPolygon fills the
 * polygon in an ARGB colour, alpha included, by drawing an RGB image with alpha through MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    /**
     * Fills the polygon of points (xPoints[xOffset + i], yPoints[yOffset + i]), i below nPoints,
     * by the even-odd rule tested at pixel centres.
     */
    public void fillPolygon(int xPoints[], int xOffset, int yPoints[], int yOffset, int nPoints, int argbColor)
    {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for(int i = 0; i < nPoints; i++)
        {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX;
        int h = maxY - minY;
        if(nPoints < 3 || w <= 0 || h <= 0)
        {
            return;
        }
        int rgb[] = new int[w * h];
        for(int y = 0; y < h; y++)
        {
            double py = minY + y + 0.5;
            for(int x = 0; x < w; x++)
            {
                double px = minX + x + 0.5;
                boolean inside = false;
                for(int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi))
                    {
                        inside = !inside;
                    }
                }
                if(inside)
                {
                    rgb[y * w + x] = argbColor;
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    private Graphics graphics;
}
