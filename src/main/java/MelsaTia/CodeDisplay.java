/*
 * Draws and animates a four-digit code roller: a background, a two-frame button, four digits cut
 * from the nu.png strip, and a label of which only one half shows. start begins a roll. update is
 * then called once per tick: it holds the pressed button for a few ticks, rerolls the digits that
 * have not settled while they settle one by one, and finally sums them into code. setCode, if
 * called, supplies digits that replace the random ones as each position settles.
 */
package MelsaTia;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CodeDisplay
{

    public CodeDisplay()
    {
        delay = 30;
        buttonFrame = 0;
        // Source rectangles {x, y, width, height} in nu.png for the digits 0 to 9, indexed by
        // digit value.
        digitRects = new int[][] {
            new int[] {
                25, 0, 8, 10
            }, new int[] {
                35, 0, 5, 10
            }, new int[] {
                43, 0, 7, 10
            }, new int[] {
                52, 0, 7, 10
            }, new int[] {
                60, 0, 7, 10
            }, new int[] {
                70, 0, 7, 10
            }, new int[] {
                79, 0, 8, 10
            }, new int[] {
                88, 0, 7, 10
            }, new int[] {
                97, 0, 7, 10
            }, new int[] {
                106, 0, 8, 10
            }
        };
        // Two button frames, each {source x, source y, width, height, screen x, screen y}, cut
        // from the same nu.png image; frame 1 is the pressed look shown right after start.
        buttonRects = new int[][] {
            new int[] {
                0, 0, 12, 12, 115, 57
            }, new int[] {
                12, 0, 13, 12, 115, 61
            }
        };
        // Screen rectangles {x, y, width, height} of the four digit slots, left to right.
        slotRects = new int[][] {
            new int[] {
                19, 59, 18, 17
            }, new int[] {
                42, 59, 18, 17
            }, new int[] {
                65, 59, 18, 17
            }, new int[] {
                88, 59, 18, 17
            }
        };
        rollingCount = 0;
        random = new Random();
        savedDigits = new byte[4];
        tickCounter = 10;
        try
        {
            background = Image.createImage("/bk1.png");
            digitImage = Image.createImage("/nu.png");
            label = Image.createImage("/nu1.png");
        }
        catch(IOException ioexception) { }
    }

    void releaseImages()
    {
        background = null;
        digitImage = null;
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(buttonRects[buttonFrame][4], buttonRects[buttonFrame][5], buttonRects[buttonFrame][2], buttonRects[buttonFrame][3]);
        // Offsetting the whole image by the source corner puts the chosen frame inside the clip.
        g.drawImage(digitImage, buttonRects[buttonFrame][4] - buttonRects[buttonFrame][0], buttonRects[buttonFrame][5] - buttonRects[buttonFrame][1], Graphics.LEFT | Graphics.TOP);
        for(int i = 0; i < digits.length; i++)
        {
            // Center each digit glyph inside its slot
            int x = slotRects[i][0] + (slotRects[i][2] - digitRects[digits[i]][2]) / 2;
            int y = slotRects[i][1] + (slotRects[i][3] - digitRects[digits[i]][3]) / 2;
            g.setClip(x, y, digitRects[digits[i]][2], digitRects[digits[i]][3]);
            g.drawImage(digitImage, x - digitRects[digits[i]][0], y - digitRects[digits[i]][1], Graphics.LEFT | Graphics.TOP);
        }

        // Example: a screen height of 208 and a 40-pixel label give (173 >> 2) - 10 = 33. The clip
        // shows half the label's height: the top half when a code is set and the bottom half
        // otherwise.
        int yPos = (DressUpCanvas.screenHeight - 35 >> 1 >> 1) - label.getHeight() / 4;
        g.setClip(0, yPos, DressUpCanvas.screenWidth, label.getHeight() / 2);
        if(showCode)
        {
            g.drawImage(label, DressUpCanvas.screenWidth >> 1, yPos, Graphics.HCENTER | Graphics.TOP);
        } else
        {
            g.drawImage(label, DressUpCanvas.screenWidth >> 1, yPos - label.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void start()
    {
        if(started)
        {
            return;
        } else
        {
            // All four digits start rolling, but the pressed button frame is held first; started
            // blocks restarts until a roll finishes.
            rollingCount = digits.length;
            buttonFrame = 1;
            tickCounter = 0;
            started = true;
            return;
        }
    }

    public boolean update()
    {
        // While the button shows pressed, update only counts six ticks, then releases it so
        // rolling can begin.
        if(buttonFrame != 1)
        {
            if(rollingCount > 0)
            {
                // delay counts down before any digit settles. After that, every eleventh tick
                // drops rollingCount by one, so the digits settle from right to left.
                delay--;
                if(delay <= 0)
                {
                    delay = 0;
                    tickCounter++;
                    if(tickCounter > 10)
                    {
                        tickCounter = 0;
                        if(rollingCount > 0)
                        {
                            rollingCount--;
                        }
                    }
                }
                // Keep rolling the digits that have not settled yet
                for(int i = 0; i < rollingCount; i++)
                {
                    if(i == 0)
                    {
                        // The leading digit ranges from 3 to 9.
                        digits[i] = (byte)(3 + Math.abs(random.nextInt()) % 7);
                        continue;
                    }
                    if(i == 3)
                    {
                        // The last digit ranges from 1 to 9, the middle two from 0 to 9.
                        digits[i] = (byte)(1 + Math.abs(random.nextInt()) % 9);
                    } else
                    {
                        digits[i] = (byte)(Math.abs(random.nextInt()) % 10);
                    }
                }

                if(showCode)
                {
                    // Settled positions show the stored code instead of their last random digit.
                    for(int i = rollingCount; i < savedDigits.length; i++)
                    {
                        digits[i] = savedDigits[i];
                    }

                }
                return false;
            }
            // Clearing started lets start run another roll.
            started = false;
            int mults[] = {
                1000, 100, 10, 1
            };
            // Digits {4, 0, 7, 2} give 4072; only a positive code returns true, or a set code,
            // which may be 0.
            code = 0;
            for(int i = 0; i < digits.length; i++)
            {
                code += digits[i] * mults[i];
            }

            return code > 0 || showCode;
        }
        tickCounter++;
        if(tickCounter > 5)
        {
            tickCounter = 0;
            buttonFrame = 0;
        }
        return false;
    }

    void setCode(int code)
    {
        int mults[] = {
            1000, 100, 10, 1
        };
        for(int i = 0; i < savedDigits.length; i++)
        {
            // Expects a code from 0 to 9999; 4072 stores 4, then 72 is left and gives 0, 7 and 2.
            savedDigits[i] = (byte)(code / mults[i]);
            code -= savedDigits[i] * mults[i];
        }

        // From now on update puts these digits into the settled positions and reports completion
        // even for 0, and paint shows the other half of the label.
        showCode = true;
    }

    private Image background;
    private int digitRects[][];
    private int buttonRects[][];
    private int slotRects[][];
    /**
     * Number of leading digits still being rerolled; zero when idle.
     */
    private int rollingCount;
    private byte digits[] = new byte[4];
    private byte savedDigits[];
    public int code;
    public int delay;
    private Image digitImage;
    private Image label;
    private int buttonFrame;
    private Random random;
    private boolean showCode;
    private int tickCounter;
    public boolean ready;
    private boolean started;

}
