/*
 * Shows queued dialog messages over the ClothingShop host: messages are kept in a singly linked
 * list of Nodes, and only the head is wrapped into lines and drawn. show appends a message with
 * optional choices, records a dialog id and sets the host's needsUpdate, while hide clears
 * everything. handleKey scrolls long text, moves the selected choice, or on keys 4 and 5 moves to
 * the next message, hiding the box when the queue runs out. paint draws a layered border and a
 * shaking sprite taken from the host, then either all lines plus the choices or a scrolling window
 * with a bobbing marker.
 */
package MelsaTia;

import javax.microedition.lcdui.Graphics;

public class MessageBox
{
    /**
     * One queued message; show fills in its choices after it is linked.
     */
    public class Node
    {

        public Node(String s, Node node)
        {
            text = s;
            next = node;
        }

        String text;
        String options[];
        Node next;
    }


    public MessageBox(ClothingShop clothingshop)
    {
        boxWidth = 114;
        boxHeight = 91;
        paddingY = 5;
        paddingX = 7;
        lineGap = 12 >> 1;
        optionGap = 5;
        bobOffset = 1;
        bobCounter = 0;
        host = clothingshop;
        // With these sizes each line takes 12 + 6 = 18 pixels, so maxLines is 81 / 18 = 4.
        maxLines = (boxHeight - 10) / (12 + 6);
        head = null;
    }

    public void queueMessage(String text)
    {
        // Only the first message is wrapped here; later ones are wrapped when handleKey makes them
        // the head.
        if(head == null)
        {
            head = new Node(text, null);
            lastNode = head;
            lines = wrapText(text);
        } else
        {
            Node node = new Node(text, null);
            lastNode.next = node;
            lastNode = node;
        }
        visible = true;
    }

    public void show(String text, String choices[], int id)
    {
        host.needsUpdate = true;
        selectedIndex = 0;
        dialogId = id;
        // Options must be set before queueing so wrapText can grow the box for them when this
        // message is the head; a queued message keeps its own until it becomes the head.
        if(head == null)
        {
            options = choices;
        }
        queueMessage(text);
        lastNode.options = choices;
    }

    public void hide()
    {
        // Drops the whole queue at once and releases the host's needsUpdate flag that show set.
        head = null;
        options = null;
        lastNode = null;
        visible = false;
        host.needsUpdate = false;
    }

    public void handleKey(int key)
    {
        switch(key)
        {
        case 0:
            // scrollTop sits three lines below the first visible line (maxLines / 2 + 1) and is
            // kept between 3 and lineCount.
            scrollTop--;
            if(scrollTop < maxLines / 2 + 1)
            {
                scrollTop = maxLines / 2 + 1;
            }
            break;

        case 1:
            scrollTop++;
            if(scrollTop > lineCount)
            {
                scrollTop = lineCount;
            }
            break;

        case 2:
            if(options == null)
            {
                break;
            }
            // Left and right move the highlighted choice, clamped at both ends, and do nothing
            // when there are no choices.
            selectedIndex--;
            if(selectedIndex < 0)
            {
                selectedIndex = 0;
            }
            break;

        case 3:
            if(options == null)
            {
                break;
            }
            selectedIndex++;
            if(selectedIndex >= options.length)
            {
                selectedIndex = options.length - 1;
            }
            break;

        case 4:
        case 5:
            // Both confirm keys drop the head and wrap the next message with its own choices; when
            // the queue is empty the box is hidden.
            options = null;
            head = head.next;
            if(head != null)
            {
                options = head.options;
                lines = wrapText(head.text);
            } else
            {
                visible = false;
            }
            break;
        }
    }

    public void paint(Graphics g)
    {
        // wrapping is set while wrapText rebuilds lines, so nothing is drawn from a half-built
        // layout.
        if(wrapping)
        {
            return;
        }
        DressUpCanvas.clipToScreen(g);
        int BOX_WIDTH = boxWidth;
        int BOX_HEIGHT = boxHeight;
        // The subtraction is done before the shift, which centres the box: a screen width of 176
        // gives (176 - 114) >> 1 = 31.
        int BOX_X = DressUpCanvas.screenWidth - boxWidth >> 1;
        int BOX_Y = 20;
        // Nested filled rectangles make up the box border
        int borderColors[] = {
            0xee5011, 0xffef66, 0xee5011, 0xffc299, 0xfffacc
        };
        int offsets[] = {
            0, 1, 1, 1, 2
        };
        for(int i = 0; i < borderColors.length; i++)
        {
            g.setColor(borderColors[i]);
            // The offsets add up, so the five layers are inset 0, 1, 2, 3 and 5 pixels. After the
            // loop, BOX_X, BOX_Y, BOX_WIDTH and BOX_HEIGHT describe the innermost fill, which the
            // text is placed against.
            BOX_X += offsets[i];
            BOX_Y += offsets[i];
            BOX_WIDTH -= offsets[i] * 2;
            BOX_HEIGHT -= offsets[i] * 2;
            g.fillRect(BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT);
        }

        // The clip straddles the left side of the box at the inner top edge and is one sprite
        // frame wide, so drawing the strip shifted by shakeOffset frames shows one of frames 0 to
        // 3.
        g.setClip(((DressUpCanvas.screenWidth - boxWidth >> 1) - host.spriteDefs[4][3] / 2) + 3, BOX_Y - host.spriteDefs[4][4] / 2, host.spriteDefs[4][3], host.spriteDefs[4][4]);
        if(host.images[11] != null)
        {
            g.drawImage(host.images[11], ((DressUpCanvas.screenWidth - boxWidth >> 1) - host.spriteDefs[4][3] / 2) + 3 - host.spriteDefs[4][3] * host.shakeOffset, BOX_Y, Graphics.LEFT | Graphics.VCENTER);
            // shakeTimer counts paints; once it passes shakeLimit, a new random frame and a new
            // limit of 5 to 24 paints are chosen.
            host.shakeTimer++;
            if(host.shakeTimer > host.shakeLimit)
            {
                host.shakeOffset = (byte)(Math.abs(host.random.nextInt()) % 4);
                host.shakeTimer = 0;
                host.shakeLimit = (byte)(5 + Math.abs(host.random.nextInt()) % 20);
            }
        }

        g.setClip(0, 0, DressUpCanvas.screenWidth, DressUpCanvas.screenHeight);
        int textY = BOX_Y + paddingY;
        int textX = BOX_X + paddingX;
        // Text that fits is drawn whole, each line as a black copy over a white one set one pixel
        // down and to the right.
        if(lineCount <= maxLines)
        {
            for(int line = 0; line < lineCount; line++)
            {
                g.setColor(0xffffff);
                g.drawString(lines[line], textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                g.drawString(lines[line], textX, textY, Graphics.LEFT | Graphics.TOP);
                textY += 12 + lineGap;
            }

            if(options != null)
            {
                // Width is estimated at charWidth per character plus optionGap between choices,
                // then centred.
                int optionsWidth = 0;
                for(int i = 0; i < options.length; i++)
                {
                    optionsWidth += options[i].length() * ClothingShop.charWidth;
                }

                optionsWidth += (options.length - 1) * optionGap;
                textX = DressUpCanvas.screenWidth - optionsWidth >> 1;
                textY += lineGap;
                for(int i = 0; i < options.length; i++)
                {
                    DressUpCanvas.clipToScreen(g);
                    if(selectedIndex == i)
                    {
                        // The selected choice gets a pink shadow and a one-pixel red underline 15
                        // pixels below its top.
                        g.setColor(253, 228, 238);
                        g.drawString(options[i], textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0xff0000);
                        g.fillRect(textX, textY + 12 + 3, options[i].length() * ClothingShop.charWidth, 1);
                    } else
                    {
                        g.setColor(0xffffff);
                        g.drawString(options[i], textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0);
                    }
                    g.drawString(options[i], textX, textY, Graphics.LEFT | Graphics.TOP);
                    textX += options[i].length() * ClothingShop.charWidth + optionGap;
                }

            }
        } else
        {
            DressUpCanvas.clipToScreen(g);
            g.setColor(0);
            for(int line = scrollTop - (maxLines / 2 + 1); line < (scrollTop + maxLines) - (maxLines / 2 + 1) && line < lines.length; line++)
            {
                g.drawString(lines[line], textX, textY, Graphics.LEFT | Graphics.TOP);
                textY += 12 + lineGap;
            }

            if(scrollTop < lineCount)
            {
                // Bobbing indicator that more text follows
                int iconX = DressUpCanvas.screenWidth >> 1;
                // bobOffset flips between 1 and -1 every four paints, which moves the marker up
                // and down by two pixels.
                int iconY = (20 + boxHeight) - 2 - 7 - bobOffset;
                g.drawImage(host.moreMarker, iconX, iconY, Graphics.HCENTER | Graphics.TOP);
                bobCounter++;
                if(bobCounter > 3)
                {
                    bobOffset *= -1;
                    bobCounter = 0;
                }
            }
        }
    }

    private String[] wrapText(String text)
    {
        // Lines are built in a fixed buffer of 100 strings, then copied to an array of exactly
        // lineCount entries.
        String lines[] = new String[100];
        wrapping = true;
        int line = 0;
        int lineWidth = 0;
        for(int i = 0; i < lines.length; i++)
        {
            lines[i] = "";
        }

        for(int charIndex = 0; charIndex < text.length(); charIndex++)
        {
            char ch = text.charAt(charIndex);
            // The usable width is 114 - 14 - 10 = 90 pixels. A character that would pass it starts
            // a new line before it is added; a newline also starts a new line and is not stored.
            if(lineWidth + host.font.charWidth(ch) > (boxWidth - (paddingX * 2)) - 10)
            {
                line++;
                lineWidth = 0;
            }
            if(ch == '\n')
            {
                line++;
                lineWidth = 0;
            } else
            {
                lineWidth += host.font.charWidth(ch);
                lines[line] = lines[line] + ch;
            }
        }

        // lineCount is one past the last non-empty line, so blank lines inside the text stay; an
        // empty string gives 0.
        lineCount = 0;
        for(int i = 0; i < lines.length; i++)
        {
            if(lines[i].length() > 0)
            {
                lineCount = i + 1;
            }
        }

        // Shrink the box to fit short messages; longer ones get the full height back
        if(lineCount < maxLines)
        {
            // Example: two lines give 2 * 18 + 10 + 10 - 6 = 50 pixels, and choices add 12 + 6 + 6
            // = 24 for a total of 74; four or more lines use the full 91.
            boxHeight = ((lineCount * (12 + lineGap) + paddingY * 2) + 10) - lineGap;
            if(options != null)
            {
                boxHeight += 12 + lineGap + lineGap;
            }
        } else
        {
            boxHeight = 91;
        }
        scrollTop = maxLines / 2 + 1;
        String wrapped[] = new String[lineCount];
        for(int i = 0; i < lineCount; i++)
        {
            wrapped[i] = lines[i];
        }

        wrapping = false;
        return wrapped;
    }

    private int lineCount;
    public int maxLines;
    /**
     * Wrapped lines of the head message only.
     */
    private String lines[];
    public int boxWidth;
    public int boxHeight;
    public boolean visible;
    public int paddingX;
    public int paddingY;
    public int lineGap;
    public int selectedIndex;
    public int dialogId;
    private String options[];
    private Node head;
    private Node lastNode;
    private int scrollTop;
    private int optionGap;
    int bobCounter;
    int unusedOffset;
    int bobOffset;
    public ClothingShop host;
    boolean wrapping;
}
