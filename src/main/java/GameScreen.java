/*
 * Holds up to 30 MenuItem sprites over a scrollable world rectangle and paints one screen of a
 * MIDP game in layers: a stage-dependent background, an animated panel with an effect overlay, a
 * tiled side track with scroll arrows, the sprites themselves and a bottom caption bar. Repainting
 * is driven by the dirtyFlags bitmask. setLabel, resolveAction and update set bits, and paint
 * draws only the layers whose bits are set, then zeroes the mask. resolveAction turns key bits
 * into highlight moves among the sprites or into world scrolling, and returns 1, 2 or 3 to its
 * caller. Most drawing state (gameState, animation, images, strings, tables) is shared through
 * GameCanvas statics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public int stageId;
    public String label;
    public char mode;
    public int variant;
    /**
     * Content rectangle in screen-relative coordinates. A sprite's on-screen y is its bounds plus
     * world.top, so world.top turns negative as content scrolls up. addSprite grows its top and
     * bottom to cover every sprite.
     */
    public Rect world;
    /**
     * The visible viewport that sprites are clipped to. Its height is the limit used by every
     * scroll calculation.
     */
    public Rect screen;
    /**
     * Covers 128 by 138 pixels, everything above the bottom bar that starts at y = 138. paint
     * re-applies it between layers.
     */
    public Rect clipRect;
    /**
     * Layer bits read by paint and drawTrack: 1 background, 4 sprites and track tiles, 8 track
     * ends, label and scroll arrows, 32 bottom bar, 64 panel. 255 asks for everything, and paint
     * sets the mask back to 0 when done.
     */
    public char dirtyFlags;
    /**
     * Recomputed by drawTrack and read by drawBottomBar for its scroll hint, so they are only as
     * fresh as the last track repaint.
     */
    public boolean canScrollUp;
    public boolean canScrollDown;
    /**
     * Fixed 30 slots, of which only the first spriteCount are filled. drawBottomBar, drawPanel and
     * update read sprites[0] without checking the count, so those paths need at least one sprite.
     */
    public MenuItem[] sprites;
    public int spriteCount;
    /**
     * Starts at -1. drawPanel draws the sign and updates sprite 0's text only while this is 0.
     */
    public byte animPhase;
    public Image overlayImage;
    public Image labelImage;
    /**
     * flashTime is the moment of the last flash change, flashInterval the wait in ms before the
     * next flash, and flashing whether the short flash is currently on.
     */
    public long flashTime = 0;
    public int flashInterval = 1000;
    public boolean flashing = false;
    /**
     * hintShowing lasts 3000 ms from hintStart. hintVisible is recomputed on each panel frame and
     * cleared once drawn.
     */
    public boolean hintShowing = false;
    public boolean hintVisible = false;
    public long hintStart = 0;
    public long hintBlinkTime = 0;
    /**
     * Offsets into the image table: the left figure uses images 30 + value and the right one 33 +
     * value, so the default 2 picks images 32 and 35.
     */
    public int leftFigure = 2;
    public int rightFigure = 2;
    /**
     * Re-rolled on stage -10. Its bit pairs decide whether each of the three dice is drawn
     * mirrored.
     */
    public int diceRoll = 0;
    public long rollTime = 0L;
    public int sideIndex = 0;
    public boolean updated = false;
    /**
     * Drives effect sizes and colours in drawOverlay. trailCount is the number of lines drawn in
     * style 0, a trigger for the full-area fill in styles 1 and 3, and extra band width in style
     * 4.
     */
    public int intensity;
    public int trailCount;
    public int markCount = 0;
    /**
     * Rows read as [0] x, [1] y and, in styles 2 and 3, [3]. Styles 1 to 3 store tenths of a pixel
     * offset from a fixed origin, while styles 0 and 4 use plain pixels.
     */
    public int[][] markers = null;
    /**
     * Rectangle used by overlay styles 3 and 4. Both draw nothing while it is null.
     */
    public Rect target = null;
    public boolean highlighted = false;
    /**
     * Time of the last free scroll. A held key repeats only after 100 ms.
     */
    public long lastActionTime = 0;
    /**
     * Bit 1 chooses the image for the track's top end and bit 0 the one for its bottom end. Each
     * bit flips when the matching scroll value changes.
     */
    private byte blinkBits = 0;
    /**
     * These start values differ from any real scroll position, so the first track repaint flips
     * both blink bits.
     */
    private int lastTop = 9999;
    private int lastOffset = 9999;
    /**
     * Set to 0 whenever update applies a pending menu index on stage -10.
     */
    public long timeMark = 0L;

    public GameScreen(Rect screen, int stageId, String label, char mode) {
        this.stageId = 0;
        this.clipRect = new Rect(0, 0, 128, 128 + 10);
        // Cleared before setLabel runs so that any non-empty text counts as new and gets its image
        // built.
        this.label = null;
        this.dirtyFlags = 255;
        this.mode = 100;
        this.sprites = null;
        this.spriteCount = 0;
        this.canScrollUp = false;
        this.canScrollDown = false;
        this.variant = 0;
        this.animPhase = -1;
        this.overlayImage = null;
        this.labelImage = null;
        // results are not used
        GameCanvas.randomInt(40);
        GameCanvas.randomInt(70);
        this.screen = screen;
        // A copy of screen moved to the origin, so world.top starts at 0, meaning nothing is
        // scrolled. addSprite then widens it.
        this.world = new Rect(this.screen);
        this.world.moveTo(0, 0);
        this.setLabel(label);
        // Sprite storage is allocated after setLabel, so setLabel must not touch sprites while the
        // constructor runs.
        this.sprites = new MenuItem[30];
        this.spriteCount = 0;
        this.mode = mode;
        this.variant = 0;
        this.stageId = stageId;
    }

    /**
     * Rebuilds labelImage only when the text is non-empty and differs from the current label. Null
     * or empty text keeps both the old label and its image. The image is as wide as the text in
     * font style 1 and 11 pixels tall, with a background strip drawn behind the text.
     */
    public final void setLabel(String text) {
        if (text != null && text.length() != 0) {
            if (this.label == null || this.label.compareTo(text) != 0) {
                this.label = text;
                this.labelImage = Image.createImage(GameCanvas.textWidth(this.label, 1), 11);
                Graphics labelGraphics = this.labelImage.getGraphics();
                Image background = GameCanvas.images[8];

                try {
                    // The background strip is copied from x = 20 of the source image. Its width is
                    // capped at whichever is smaller, the label image or the source past x = 20, so
                    // a short background never reads past its edge. Any exception from this copy is
                    // swallowed, and the text is then drawn over whatever the image already holds.
                    labelGraphics.drawRegion(background, 20, 0, background.getWidth() - 20 >= this.labelImage.getWidth() ? this.labelImage.getWidth() : background.getWidth() - 20, this.labelImage.getHeight(), 0, 0, 0, 20);
                } catch (Exception ignored) {
                    ;
                }

                GameCanvas.drawText(this.label, 0, 0, this.labelImage.getGraphics(), 1);
                // Sets bits 2, 4, 8 and 16 so that the sprites and the track, which draws the
                // label, repaint. The background bit is left alone.
                this.dirtyFlags |= 30;
            }
        }
    }

    /**
     * Clips to the 128 by 11 strip at y = 138. The strip is filled only when gameState is
     * non-negative, so in negative states whatever lies beneath stays visible. Captions and hints
     * are drawn only in states 0, -3 and 11.
     */
    public final void drawBottomBar(Graphics g) {
        g.setClip(0, 138, 128, 11);
        g.setColor(1056832);
        if (GameCanvas.gameState >= 0) {
            g.fillRect(0, 138, 128, 11);
        }

        if (GameCanvas.gameState == 0 || GameCanvas.gameState == -3 || GameCanvas.gameState == 11) {
            String leftText = "";
            String rightText = "";
            // Mode 'd' picks both captions by stage, 'e' only the left one and 'h' only the right
            // one. Any other mode leaves both as empty strings.
            switch(this.mode) {
                case 'd':
                    switch(this.stageId) {
                        case 20:
                        case 157:
                            leftText = GameCanvas.strings[40][0];
                            rightText = GameCanvas.strings[41][0];
                            break;
                        case 21:
                            leftText = GameCanvas.strings[38][0];
                            rightText = GameCanvas.strings[39][0];
                            break;
                        case 53:
                            // On stage 53 the left caption reads skip while the first sprite's
                            // time is invalid.
                            leftText = this.sprites[0].isValidTime() ? GameCanvas.strings[52][0] : GameCanvas.strings[46][0];
                            rightText = GameCanvas.strings[45][0];
                            break;
                        case 70:
                            leftText = GameCanvas.strings[48][0];
                            // compatibilityMode swaps which string row the right caption on stage
                            // 70 and the left caption on stage 71 come from.
                            rightText = GameCanvas.compatibilityMode ? GameCanvas.strings[45][0] : GameCanvas.strings[49][0];
                            break;
                        case 71:
                            leftText = GameCanvas.compatibilityMode ? GameCanvas.strings[49][0] : GameCanvas.strings[50][0];
                            rightText = GameCanvas.strings[45][0];
                            break;
                        case 73:
                            leftText = GameCanvas.strings[49][0];
                            rightText = GameCanvas.strings[45][0];
                            break;
                        case 75:
                            leftText = GameCanvas.strings[51][0];
                            rightText = GameCanvas.strings[49][0];
                            break;
                        case 76:
                            leftText = GameCanvas.strings[48][0];
                            rightText = GameCanvas.strings[45][0];
                            break;
                        case 77:
                            leftText = GameCanvas.strings[44][0];
                            rightText = GameCanvas.strings[45][0];
                            break;
                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 158:
                            leftText = GameCanvas.strings[42][0];
                            rightText = GameCanvas.strings[43][0];
                            break;
                        case 156:
                            leftText = GameCanvas.strings[52][0];
                            rightText = GameCanvas.strings[45][0];
                            break;
                        case 172:
                            leftText = GameCanvas.strings[46][0];
                            rightText = GameCanvas.strings[47][0];
                            break;
                        default:
                            leftText = GameCanvas.strings[51][0];
                            rightText = GameCanvas.strings[45][0];
                    }
                    break;
                case 'e':
                    switch(this.stageId) {
                        case 11:
                        case 12:
                            leftText = GameCanvas.strings[45][0];
                            break;
                        case 22:
                            leftText = GameCanvas.strings[46][0];
                            break;
                        case 155:
                        case 156:
                            leftText = GameCanvas.strings[47][0];
                            break;
                        case 171:
                        case 172:
                            leftText = GameCanvas.strings[46][0];
                            break;
                        case 174:
                            leftText = GameCanvas.strings[46][0];
                            break;
                        default:
                            leftText = GameCanvas.strings[51][0];
                    }
                    break;
                case 'h':
                    rightText = GameCanvas.strings[45][0];
            }

            // The scroll hint is image 39 drawn bottom-anchored (36) at y = 142, and the same
            // image rotated 180 degrees (transform 3) and top-anchored at y = 145, both at x = 61.
            if (this.canScrollUp || this.canScrollDown) {
                g.drawImage(GameCanvas.images[39], 64 - 3, 142, 36);
                Image arrow = GameCanvas.images[39];
                g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 3, 64 - 3, 145, 20);
            }

            // When the first sprite's kind is 5, the arrow image is drawn rotated 90 degrees
            // (transform 5) with a top-left anchor and rotated 270 degrees (transform 6) with a
            // top-right anchor, placing the two copies side by side near x = 64.
            if (this.sprites[0].kind == 5) {
                Image arrow = GameCanvas.images[39];
                g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 5, 70 - 3, 141, 20);
                g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 6, 66 - 3, 141, 24);
            }

            GameCanvas.drawText(leftText, 0 + 3, 138, g, 2);
            // Right-aligns the right caption by starting it at 128 minus its width. For example,
            // 40-pixel text starts at x = 88.
            GameCanvas.drawText(rightText, 128 - GameCanvas.textWidth(rightText, 2), 138, g, 2);
        }
    }

    /**
     * Draws the 128 by 101 panel under its own clip and restores the caller's clip from the Rect
     * saved on entry. Flash and hint timers advance by wall-clock time on each call, so their pace
     * follows real time rather than frame count. The stageId argument is only passed on to
     * drawOverlay.
     */
    public final void drawPanel(Graphics g, int stageId) {
        Rect savedClip = new Rect(g);
        Rect panelRect = new Rect(0, 0, 128, 101);
        long now = System.currentTimeMillis();
        panelRect.applyClip(g);
        // Once the flash is on, it turns off after 50 ms. Once it is off, it turns on again after
        // flashInterval, which is re-rolled each time as (randomInt(7) + 3) * 300. For example, it
        // is 1500 ms when randomInt returns 2.
        if (this.flashing) {
            if (now - this.flashTime > 50L) {
                this.flashing = false;
            }
        } else if (now - this.flashTime > this.flashInterval) {
            this.flashing = true;
            this.flashTime = now;
            this.flashInterval = (GameCanvas.randomInt(7) + 3) * 300;
        }

        // After 3000 ms the hint ends. Until then, hintVisible is true whenever more than 200 ms
        // have passed since hintBlinkTime.
        if (this.hintShowing) {
            if (now - this.hintStart > 3000L) {
                this.hintShowing = false;
            } else {
                this.hintVisible = now - this.hintBlinkTime > 200L;
            }
        }

        if (this.flashing) {
            g.drawImage(GameCanvas.images[36], panelRect.left + 81, panelRect.top + 22, 20);
            g.drawImage(GameCanvas.images[36], panelRect.left + 94, panelRect.top + 22, 20);
        }

        // Anchors 36 (bottom-left) and 40 (bottom-right) place both figures' bottom edges at y =
        // 54. The left figure starts at x = 69 and the right one ends at x = 111.
        g.drawImage(GameCanvas.images[30 + this.leftFigure], panelRect.left + 69, panelRect.top + 54, 36);
        g.drawImage(GameCanvas.images[33 + this.rightFigure], panelRect.left + 111, panelRect.top + 54, 40);
        if (this.hintVisible) {
            // The two low bits of the random value choose whether image 37, image 38, both or
            // neither are drawn on this frame.
            int sparkBits = GameCanvas.randomInt(3);
            if ((sparkBits & 1) != 0) {
                g.drawImage(GameCanvas.images[37], panelRect.left + 86, panelRect.top + 34, 20);
            }

            if ((sparkBits & 2) != 0) {
                g.drawImage(GameCanvas.images[38], panelRect.left + 86, panelRect.top + 34, 20);
            }

            // Cleared after drawing, so the spark shows only on frames where the hint step sets it
            // again.
            this.hintVisible = false;
        }

        // The side image is drawn before the overlay when animation is non-zero and after it when
        // it is zero. This decides whether the overlay covers the side image or sits beneath it.
        // The two checks are exclusive, so it is drawn exactly once.
        if (GameCanvas.animation != 0) {
            g.drawImage(GameCanvas.images[45 + this.sideIndex], panelRect.left + 26, panelRect.top + 51, 20);
        }

        if (GameCanvas.gameState == 12) {
            this.drawOverlay(g, stageId);
        }

        if (GameCanvas.animation == 0) {
            g.drawImage(GameCanvas.images[45 + this.sideIndex], panelRect.left + 26, panelRect.top + 51, 20);
        }

        if (this.animPhase == 0) {
            // Sprite 0's text follows the same switch as the sign image, taking the pending-choice
            // row when animation is 0 and the sign-level row otherwise. It is refreshed only while
            // the sprite's animState is at most 1.
            if (this.sprites[0].animState <= 1) {
                if (GameCanvas.animation == 0) {
                    this.sprites[0].setText(GameCanvas.strings[56][GameCanvas.pendingChoice]);
                } else {
                    this.sprites[0].setText(GameCanvas.strings[57][GameCanvas.signLevel]);
                }
            }

            // Both the string row and the image index depend on animation: the pending choice is
            // used when it is zero, the sign level otherwise.
            int signIndex = GameCanvas.animation == 0 ? 18 + GameCanvas.pendingChoice : 41 + GameCanvas.signLevel;
            // For pendingChoice 2 the index is 20, and for signLevel 1 it is 42. A null image is
            // skipped. Anchor 3 (centre on both axes) centres the sign on (89, 76) within the
            // panel.
            if (GameCanvas.images[signIndex] != null) {
                g.drawImage(GameCanvas.images[signIndex], panelRect.left + 89, panelRect.top + 76, 3);
            }
        }

        // Restores the clip saved on entry, so the panel clip, or the clipRect that overlay style
        // 4 applies, does not carry over to the caller's later layers.
        savedClip.applyClip(g);
    }

    /**
     * Draws one of five effect styles, chosen by animation. Any other value draws nothing. The
     * xs/ys pair describes the full 128x149 area and is used for the translucent full-screen
     * fills.
     */
    public final void drawOverlay(Graphics g, int stageId) {
        int[] xs = new int[]{0, 128, 128, 0};
        int[] ys = new int[]{0, 0, 149, 149};
        switch(GameCanvas.animation) {
            case 0:
                // Table blocks are indexed from 1 for choices. Row 0 of tables[0][0][1] holds the
                // point count for each choice, which is why it is read with frame - 1.
                int frame = GameCanvas.pendingChoice + 1;
                g.setColor(8092060);

                for(int line = 0; line < this.trailCount; ++line) {
                    // Each trail line joins two points. tables[1][frame][0][line] and
                    // tables[1][frame][1][line] are point indices into the x row
                    // tables[0][frame][0] and the y row tables[0][frame][1]. Every coordinate is
                    // scaled by 95/100 with integer division, so 60 becomes 57.
                    g.drawLine(GameCanvas.tables[0][frame][0][GameCanvas.tables[1][frame][0][line]] * 95 / 100, GameCanvas.tables[0][frame][1][GameCanvas.tables[1][frame][0][line]] * 95 / 100, GameCanvas.tables[0][frame][0][GameCanvas.tables[1][frame][1][line]] * 95 / 100, GameCanvas.tables[0][frame][1][GameCanvas.tables[1][frame][1][line]] * 95 / 100);
                }

                // Addition binds tighter than |, so the low byte is 119 + intensity / 2 and
                // intensity is or-ed into the two higher bytes. Intensity 20 gives 0x141481.
                int glow = 119 + this.intensity / 2 | this.intensity * 256 | this.intensity * 65536;
                g.setColor(glow);
                // Above 11, each table point gets a 3 by 3 plus sign, drawn as a horizontal and a
                // vertical line that cross at the scaled point.
                if (this.intensity > 11) {
                    for(int point = 0; point < GameCanvas.tables[0][0][1][frame - 1]; ++point) {
                        g.drawLine(GameCanvas.tables[0][frame][0][point] * 95 / 100 - 1, GameCanvas.tables[0][frame][1][point] * 95 / 100, GameCanvas.tables[0][frame][0][point] * 95 / 100 + 1, GameCanvas.tables[0][frame][1][point] * 95 / 100);
                        g.drawLine(GameCanvas.tables[0][frame][0][point] * 95 / 100, GameCanvas.tables[0][frame][1][point] * 95 / 100 - 1, GameCanvas.tables[0][frame][0][point] * 95 / 100, GameCanvas.tables[0][frame][1][point] * 95 / 100 + 1);
                    }
                }

                if (this.highlighted) {
                    g.drawImage(GameCanvas.images[17], 78, 64, 20);
                }

                g.setColor(16776960);

                for(int mark = 0; mark < this.markCount; ++mark) {
                    int spread = 0;
                    // When randomInt(10) returns 0 and the marker is above y = 79, the marker
                    // flares into a 5-pixel cross, and its y is then set to 90 so it cannot flare
                    // again. With spread 0, both line ends coincide and a single pixel is drawn.
                    if (GameCanvas.randomInt(10) == 0 && this.markers[mark][1] < 79) {
                        spread += 2;
                    }

                    g.drawLine(this.markers[mark][0] - spread, this.markers[mark][1], this.markers[mark][0] + spread, this.markers[mark][1]);
                    if (spread > 0) {
                        g.drawLine(this.markers[mark][0], this.markers[mark][1] - spread, this.markers[mark][0], this.markers[mark][1] + spread);
                        this.markers[mark][1] = 90;
                    }
                }
                break;
            case 1:
                if (this.highlighted) {
                    g.drawImage(GameCanvas.images[17], 78, 64, 20);
                }

                for(int mark = 0; mark < this.markCount; ++mark) {
                    // Size grows by one for every 20 of intensity, so 45 gives 3. When
                    // randomInt(7) returns 0, the marker is drawn 2 larger in a second colour. The
                    // origin x shifts by randomInt(2).
                    int size = this.intensity / 20 + 1;
                    int originX = 91 + GameCanvas.randomInt(2);
                    int originY = 60;
                    g.setColor(16738368);
                    if (GameCanvas.randomInt(7) == 0) {
                        g.setColor(16776960);
                        size += 2;
                    }

                    // Marker values are tenths of a pixel. A marker at (150, -40) lands at
                    // (originX + 15, 56).
                    g.drawLine(originX + this.markers[mark][0] / 10 - size, originY + this.markers[mark][1] / 10, originX + this.markers[mark][0] / 10 + size, originY + this.markers[mark][1] / 10);
                    if (size > 0) {
                        g.drawLine(originX + this.markers[mark][0] / 10, originY + this.markers[mark][1] / 10 - size, originX + this.markers[mark][0] / 10, originY + this.markers[mark][1] / 10 + size);
                    }

                    // This full-area fill sits inside the marker loop but zeroes trailCount, so it
                    // runs at most once per call and only when there is at least one marker.
                    if (this.intensity > 0 && this.trailCount > 0) {
                        g.setColor(1728053247);
                        g.fillRect(xs[0], ys[0], xs[2] - xs[0], ys[2] - ys[0]);
                        this.trailCount = 0;
                    }
                }
                break;
            case 2:
                if (this.highlighted) {
                    g.drawImage(GameCanvas.images[17], 78, 64, 20);
                }

                for(int mark = 0; mark < this.markCount; ++mark) {
                    int size = 0 + 1;
                    // Size starts at 1, gains one when markers[mark][3] is between -7 and 7 and
                    // another when it is between -2 and 2. So a value of 0 draws size 3 and a
                    // value of 10 draws size 1, before any random bump.
                    if (this.markers[mark][3] > -8 && this.markers[mark][3] < 8) {
                        ++size;
                    }

                    if (this.markers[mark][3] > -3 && this.markers[mark][3] < 3) {
                        ++size;
                    }

                    int originX = 89 + 0;
                    int originY = 66;
                    g.setColor(16746530);
                    if (GameCanvas.randomInt(7) == 0) {
                        g.setColor(16772829);
                        ++size;
                    }

                    g.drawLine(originX + this.markers[mark][0] / 10 - size, originY + this.markers[mark][1] / 10, originX + this.markers[mark][0] / 10 + size, originY + this.markers[mark][1] / 10);
                    if (size > 0) {
                        g.drawLine(originX + this.markers[mark][0] / 10, originY + this.markers[mark][1] / 10 - size, originX + this.markers[mark][0] / 10, originY + this.markers[mark][1] / 10 + size);
                    }
                }
                break;
            case 3:
                if (this.target != null) {
                    if (this.highlighted) {
                        g.drawImage(GameCanvas.images[17], 78, 64, 20);
                    }

                    for(int mark = 0; mark < this.markCount; ++mark) {
                        int size = 1;
                        g.setColor(11202150);
                        // Only markers whose y is under 330 tenths, that is less than 33 pixels
                        // below the origin row, can flare white. Markers whose [3] entry is 0 are
                        // skipped entirely.
                        if (GameCanvas.randomInt(7) == 0 && this.markers[mark][1] < 330) {
                            g.setColor(16777215);
                            size += 2;
                        }

                        if (this.markers[mark][3] != 0) {
                            int originX = 89 + 2;
                            // The origin is (91, 58), with marker offsets in tenths of a pixel as
                            // in the other styles.
                            g.drawLine(originX + this.markers[mark][0] / 10 - size, 64 - 6 + this.markers[mark][1] / 10, originX + this.markers[mark][0] / 10 + size, 64 - 6 + this.markers[mark][1] / 10);
                            if (size > 0) {
                                g.drawLine(originX + this.markers[mark][0] / 10, 64 - 6 + this.markers[mark][1] / 10 - size, originX + this.markers[mark][0] / 10, 64 - 6 + this.markers[mark][1] / 10 + size);
                            }
                        }
                    }

                    if (this.intensity > 0) {
                        int[] boxX = new int[]{this.target.left, this.target.right, this.target.right, this.target.left};
                        int[] boxY = new int[]{this.target.top, this.target.top, this.target.bottom, this.target.bottom};
                        // 16777216 is 1 << 24, so intensity is added into the top byte above the
                        // base colour. Intensity 2 adds 0x02000000.
                        int color = 12844919 + 16777216 * this.intensity;
                        g.setColor(color);
                        g.fillRect(boxX[0], boxY[0], boxX[2] - boxX[0], boxY[2] - boxY[0]);
                        int first = 0;
                        // Reshapes the box into a one-pixel line at y = 58 running from
                        // target.left - 1 to target.right + 1. The pre-increments also change
                        // boxX[3] and boxX[2], but only entries 0 and 2 feed fillRect. A target
                        // from 60 to 80 gives fillRect(59, 58, 22, 1).
                        boxX[first] = --boxX[first + 3];
                        boxX[first + 1] = ++boxX[first + 2];
                        boxY[first + 1] = 64 - 6;
                        boxY[first] = boxY[first + 1];
                        boxY[first + 3] = boxY[first] + 1;
                        boxY[first + 2] = boxY[first + 3];
                        color = -1;
                        g.setColor(color);
                        g.fillRect(boxX[0], boxY[0], boxX[2] - boxX[0], boxY[2] - boxY[0]);
                    }

                    // Unlike style 1, the full-area fill here needs trailCount to be exactly 1 and
                    // does not reset it, so it repeats on every call while the value stays 1.
                    if (this.trailCount == 1) {
                        g.setColor(1728053247);
                        g.fillRect(xs[0], ys[0], xs[2] - xs[0], ys[2] - ys[0]);
                    }
                }
                break;
            case 4:
                if (this.target != null) {
                    int color = 65280;
                    g.setColor(color);
                    // Four nested bands share the target's height and each is narrower than the
                    // last. With left 60, right 80, intensity 10 and trailCount 2 they span 51-89,
                    // 53-87, 59-81 and 65-75, and the innermost is drawn in colour -1.
                    ys[0] = this.target.top;
                    ys[2] = this.target.bottom;
                    xs[0] = this.target.left - this.intensity / 2 - this.trailCount - 4;
                    xs[2] = this.target.right + this.intensity / 2 + this.trailCount + 4;
                    color = 1442840320;
                    g.setColor(color);
                    g.fillRect(xs[0], ys[0], xs[2] - xs[0], ys[2] - ys[0]);
                    xs[0] = this.target.left - this.intensity / 2 - this.trailCount - 2;
                    xs[2] = this.target.right + this.intensity / 2 + this.trailCount + 2;
                    color = 1442840388;
                    g.setColor(color);
                    g.fillRect(xs[0], ys[0], xs[2] - xs[0], ys[2] - ys[0]);
                    xs[0] = this.target.left + this.intensity / 3 - this.trailCount - 2;
                    xs[2] = this.target.right - this.intensity / 3 + this.trailCount + 2;
                    color = -1711276033;
                    g.setColor(color);
                    g.fillRect(xs[0], ys[0], xs[2] - xs[0], ys[2] - ys[0]);
                    xs[0] = this.target.left + this.intensity / 2;
                    xs[2] = this.target.right - this.intensity / 2;
                    color = -1;
                    g.setColor(color);
                    g.fillRect(xs[0], ys[0], xs[2] - xs[0], ys[2] - ys[0]);
                    color = 16777011;
                    g.setColor(color);
                    // Marker lines here use plain pixels and all converge on (89, 76). They are
                    // drawn under clipRect, and clipRect is applied again before returning.
                    this.clipRect.applyClip(g);

                    for(int mark = 0; mark < this.markCount; ++mark) {
                        g.drawLine(this.markers[mark][0], this.markers[mark][1], 89, 76);
                    }

                    if (this.highlighted && GameCanvas.images[17] != null) {
                        g.drawImage(GameCanvas.images[17], 78, 64, 20);
                    }

                    this.clipRect.applyClip(g);
                    return;
                }
        }

    }

    /**
     * Appends while fewer than 30 sprites are held. Any further sprite is dropped without error
     * and is not linked to this screen. An accepted sprite gets its back-reference, and world is
     * widened vertically to include its bounds. Nothing here or in clearSprites shrinks world
     * again.
     */
    public final void addSprite(MenuItem item) {
        if (this.spriteCount < 30) {
            item.screen = this;
            this.sprites[this.spriteCount++] = item;
            if (item.bounds.top < this.world.top) {
                this.world.top = item.bounds.top;
            }

            if (item.bounds.bottom > this.world.bottom) {
                this.world.bottom = item.bounds.bottom;
            }

        }
    }

    /**
     * Detaches each held sprite by clearing its back-reference and its slot, then requests garbage
     * collection. world keeps the height it had grown to.
     */
    public final void clearSprites() {
        for(int index = 0; index < this.spriteCount; ++index) {
            this.sprites[index].screen = null;
            this.sprites[index] = null;
        }

        this.spriteCount = 0;
        System.gc();
    }

    /**
     * A linear scan returns the lowest index whose sprite reports itself highlighted, or -1 when
     * none does. resolveAction treats -1 as no selection and falls back to free scrolling.
     */
    public final int findActiveIndex() {
        for(int index = 0; index < this.spriteCount; ++index) {
            if (this.sprites[index].isHighlighted()) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Returns 1 or 2 for soft-key bits 32 and 16 when the mode allows them, and 3 in every other
     * case, including after navigation. When keyState is 0 nothing is processed at all. A
     * highlighted sprite sees the key first, and a result of 4 from its handleKey consumes the
     * key. Bits 2 and 1 move the highlight forward and back, or scroll the world when nothing is
     * highlighted.
     */
    public final int resolveAction(int key) {
        if (GameCanvas.keyState == 0) {
            return 3;
        } else {
            int active = this.findActiveIndex();
            if (active != -1) {
                int handled = this.sprites[active].handleKey(key);
                if (handled == 4) {
                    return 3;
                }
            }

            // Bit 32 takes priority when both soft-key bits are set. In mode 'e' it then matches
            // nothing and bit 16 is not tested, so the key falls through to navigation.
            if ((key & 32) != 0) {
                switch(this.mode) {
                    case 'd':
                    case 'h':
                        return 1;
                }
            } else if ((key & 16) != 0) {
                switch(this.mode) {
                    case 'd':
                    case 'e':
                        return 2;
                }
            }

            if (active != -1) {
                if ((key & 2) != 0) {
                    // If the active sprite refuses to drop its highlight, the move is abandoned
                    // and that sprite stays selected.
                    if (!this.sprites[active].setHighlighted(false)) {
                        return 3;
                    }

                    this.dirtyFlags |= 6;

                    for(int next = active + 1; next < this.spriteCount; ++next) {
                        if (this.sprites[next].setHighlighted(true)) {
                            // For a kind 9 sprite whose bottom falls below the viewport, world
                            // moves up just enough to show it. With screen height 100, world.top
                            // -20 and sprite bottom 130, offset is -10, which puts the bottom
                            // exactly at 100.
                            if (this.sprites[next].kind == 9 && this.sprites[next].bounds.bottom + this.world.top > this.screen.getHeight()) {
                                int offset = this.screen.getHeight() - this.sprites[next].bounds.bottom - this.world.top;
                                this.world.move(0, offset);
                                this.dirtyFlags |= 31;
                            }

                            System.gc();
                            return 3;
                        }
                    }

                    // Past the last selectable sprite, a kind 9 active sprite keeps its highlight
                    // (except on stage 50) and sound 8 is queued at most once per 500 ms. Calls
                    // within that window set pendingSound to -1.
                    if (this.sprites[active].kind == 9 && this.stageId != 50) {
                        this.sprites[active].setHighlighted(true);
                        if (System.currentTimeMillis() > GameCanvas.lastTickTime + 500L) {
                            GameCanvas.pendingSound = 8;
                            GameCanvas.lastTickTime = System.currentTimeMillis();
                        } else {
                            GameCanvas.pendingSound = -1;
                        }

                        System.gc();
                        return 3;
                    }

                    // Otherwise the search wraps to index 0 and runs up to and including active,
                    // so a lone selectable sprite reselects itself. Wrapping onto a kind 9 sprite
                    // scrolls back to the first sprite when it lies above the viewport.
                    for(int next = 0; next <= active; ++next) {
                        if (this.sprites[next].setHighlighted(true)) {
                            if (this.sprites[next].kind == 9 && this.sprites[0].bounds.top < -this.world.top) {
                                this.world.moveTo(0, this.sprites[0].bounds.top);
                                this.dirtyFlags |= 31;
                            }

                            return 3;
                        }
                    }
                } else if ((key & 1) != 0) {
                    if (!this.sprites[active].setHighlighted(false)) {
                        return 3;
                    }

                    this.dirtyFlags |= 6;

                    for(int previous = active - 1; previous >= 0; --previous) {
                        if (this.sprites[previous].setHighlighted(true)) {
                            // Mirror of the forward scroll. With world.top -40 and sprite top 25,
                            // offset is -15, so world moves down 15 and the sprite's top lands at
                            // 0.
                            if (this.sprites[previous].kind == 9 && this.sprites[previous].bounds.top + this.world.top < 0) {
                                int offset = this.world.top + this.sprites[previous].bounds.top;
                                this.world.move(0, -offset);
                                this.dirtyFlags |= 31;
                            }

                            System.gc();
                            return 3;
                        }
                    }

                    if (this.sprites[active].kind == 9 && this.stageId != 50) {
                        this.sprites[active].setHighlighted(true);
                        if (System.currentTimeMillis() > GameCanvas.lastTickTime + 500L) {
                            GameCanvas.pendingSound = 8;
                            GameCanvas.lastTickTime = System.currentTimeMillis();
                        } else {
                            GameCanvas.pendingSound = -1;
                        }

                        System.gc();
                        return 3;
                    }

                    // The backward search wraps from the last sprite down to active. Wrapping onto
                    // a kind 9 sprite scrolls toward the last sprite when its bottom lies below
                    // the viewport.
                    for(int previous = this.spriteCount - 1; previous >= active; --previous) {
                        if (this.sprites[previous].setHighlighted(true)) {
                            if (this.sprites[previous].kind == 9 && this.sprites[this.spriteCount - 1].bounds.bottom > this.screen.getHeight() - this.world.top) {
                                this.world.moveTo(0, -this.sprites[this.spriteCount - 1].bounds.top);
                                this.dirtyFlags |= 31;
                            }

                            System.gc();
                            return 3;
                        }
                    }
                }
            } else {
                // With nothing highlighted, keys scroll the world freely, except in state 10 or
                // when the world already fits on the screen.
                if (GameCanvas.gameState == 10) {
                    return 3;
                }

                if (this.world.getHeight() <= this.screen.getHeight()) {
                    return 3;
                }

                long now = System.currentTimeMillis();
                // && binds tighter than ||. A fresh key bit always scrolls, while a bit held in
                // keyState repeats only after 100 ms since lastActionTime.
                if ((key & 2) != 0 || (GameCanvas.keyState & 2) != 0 && now - this.lastActionTime > 100L) {
                    // Moves content up 11 pixels but clamps so world.bottom never rises above the
                    // screen height. A bottom of 105 on a 100-pixel screen goes to 94 and is
                    // pulled back to 100. Already at the limit, the tick sound is queued instead.
                    if (this.world.bottom - this.screen.getHeight() > 0) {
                        this.world.move(0, -11);
                        if (this.world.bottom < this.screen.getHeight()) {
                            this.world.move(0, this.screen.getHeight() - this.world.bottom);
                        }

                        this.dirtyFlags |= 31;
                    } else if (System.currentTimeMillis() > GameCanvas.lastTickTime + 500L) {
                        GameCanvas.pendingSound = 8;
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                    } else {
                        GameCanvas.pendingSound = -1;
                    }

                    this.lastActionTime = System.currentTimeMillis();
                    System.gc();
                    return 3;
                }

                if ((key & 1) != 0 || (GameCanvas.keyState & 1) != 0 && now - this.lastActionTime > 100L) {
                    // Moves content down 11 pixels while world.top is negative, clamping at 0. A
                    // top of -5 goes to 6 and is pulled back to 0.
                    if (this.world.top < 0) {
                        this.world.move(0, 11);
                        if (this.world.top > 0) {
                            this.world.move(0, -this.world.top);
                        }

                        this.dirtyFlags |= 31;
                    } else if (System.currentTimeMillis() > GameCanvas.lastTickTime + 500L) {
                        GameCanvas.pendingSound = 8;
                        GameCanvas.lastTickTime = System.currentTimeMillis();
                    } else {
                        GameCanvas.pendingSound = -1;
                    }

                    this.lastActionTime = System.currentTimeMillis();
                    System.gc();
                    return 3;
                }
            }

            // Keys that match no branch still end here and report 3.
            System.gc();
            return 3;
        }
    }

    /**
     * Draws the 128-pixel-wide track strip that starts 18 pixels left of screen. With bit 4 set it
     * draws the repeating tiles and the end caps. With bit 8 set it draws the end images, the
     * label and the scroll arrows, and recomputes canScrollUp and canScrollDown.
     */
    private final void drawTrack(Graphics g) {
        int tileHeight = GameCanvas.images[10].getHeight();
        int flip = 0;
        // The tile phase follows the scroll. flip is the parity of whole tiles scrolled past, and
        // startY adds the remaining partial tile, using Java's truncation toward zero. With
        // tileHeight 8 and world.top -19, flip is 0 and startY is screen.top - 3.
        flip = -this.world.top / tileHeight;
        flip %= 2;
        int startY = this.screen.top + this.world.top - this.world.top / tileHeight * tileHeight;
        int endY = this.screen.bottom;
        Rect area = new Rect(this.screen.left - 18, this.screen.top, this.screen.left - 18 + 128, this.screen.bottom);
        this.clipRect.applyClip(g);
        // Clamps the strip so it never extends below clipRect, keeping the bottom bar untouched.
        if (area.bottom > this.clipRect.bottom) {
            area.bottom = this.clipRect.bottom;
        }

        Image tile;
        if ((this.dirtyFlags & 4) != 0) {
            area.clipAndTest(g);

            for(int rowY = startY; rowY < endY; rowY += tileHeight) {
                Rect row = new Rect(0, rowY, 128, rowY + tileHeight);
                if (row.intersect(area)) {
                    tile = GameCanvas.images[10];
                    // Transform 0 draws a tile as it is and transform 1 draws it rotated 180
                    // degrees and mirrored. flip toggles only on rows that overlap the area, so
                    // consecutive visible tiles alternate.
                    g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), flip * 1, area.left, rowY, 20);
                    flip ^= 1;
                }
            }

            g.drawImage(GameCanvas.images[11], area.left, area.top, 20);
            // The bottom cap is drawn only when the area was not clamped, as a flipped copy
            // anchored by its bottom edge (36) at area.bottom.
            if (area.bottom == this.screen.bottom) {
                tile = GameCanvas.images[11];
                g.drawRegion(tile, 0, 0, tile.getWidth(), tile.getHeight(), 1, area.left, area.bottom, 36);
            }
        }

        if ((this.dirtyFlags & 8) != 0) {
            // Each blink bit flips when its scroll value changes: bit 1 for world.top, bit 0 for
            // world.top minus the area height.
            if (this.lastTop != this.world.top) {
                this.blinkBits ^= 2;
                this.lastTop = this.world.top;
            }

            if (this.lastOffset != this.world.top - area.getHeight()) {
                this.blinkBits ^= 1;
                this.lastOffset = this.world.top - area.getHeight();
            }

            if (this.stageId == 49 || this.stageId == 48) {
                // Stages 48 and 49 force both bits on whatever the scroll.
                this.blinkBits = 3;
            }

            GameCanvas.fullScreen.applyClip(g);
            // The image index is 9 minus the bit, so a clear bit picks image 9 and a set bit picks
            // image 8. The top end is anchored by its bottom edge at area.top, and the bottom end
            // by its top edge at area.bottom.
            g.drawImage(GameCanvas.images[9 - (this.blinkBits & 2) / 2], area.left, area.top, 36);
            if (this.screen.getHeight() >= 0) {
                g.drawImage(GameCanvas.images[9 - (this.blinkBits & 1)], area.left, area.bottom, 20);
            }

            if (this.labelImage != null) {
                g.drawImage(this.labelImage, area.left + 20, area.top - 2, 36);
            }

            Image arrow;
            // Stage 50 always draws both arrows, the second rotated and mirrored (transform 1) at
            // area.bottom + 13, and returns before the flags are recomputed. canScrollUp and
            // canScrollDown therefore keep their previous values there.
            if (this.stageId == 50) {
                g.drawImage(GameCanvas.images[13], 88, area.top - 1, 36);
                arrow = GameCanvas.images[13];
                g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 1, 88, area.bottom + 13, 36);
                System.gc();
                return;
            }

            this.canScrollDown = false;
            this.canScrollUp = false;
            // Both flags are cleared before this test, so outside states 0 and 11 neither arrow
            // nor the bottom-bar hint appears.
            if (GameCanvas.gameState != 0 && GameCanvas.gameState != 11) {
                return;
            }

            int visibleHeight;
            if (this.world.top < 0) {
                this.canScrollUp = true;
            }

            // More content lies below when the hidden part above is smaller than world height
            // minus the visible height. World height 200, visible height 100 and world.top -60
            // give 60 < 100, so canScrollDown is set.
            visibleHeight = GameCanvas.gameState == 11 && this.stageId >= 150 ? GameCanvas.targetRect.getHeight() : this.screen.getHeight();
            if (-this.world.top < this.world.getHeight() - visibleHeight) {
                this.canScrollDown = true;
            }

            if (this.canScrollUp) {
                g.drawImage(GameCanvas.images[13], 88, area.top - 1, 36);
            }

            if (this.canScrollDown) {
                arrow = GameCanvas.images[13];
                g.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 1, 88, area.bottom + 2, 20);
            }
        }

        System.gc();
    }

    /**
     * Draws the layers in order (background, panel, dice, track, sprites, bottom bar), each later
     * layer drawing over the earlier ones. Stage rules first add bits to dirtyFlags, and nothing
     * is drawn if the mask stays 0. The mask is zeroed at the end, so a layer skipped this frame
     * is not redrawn until its bit is set again.
     */
    public final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        this.clipRect.applyClip(g);

        // Stage -10 repaints its sprites on every frame and re-rolls diceRoll every 500 ms to 32 +
        // randomInt(32).
        if (this.stageId == -10) {
            this.dirtyFlags |= 4;
            if (now - this.rollTime > 500L) {
                this.diceRoll = 32 + GameCanvas.randomInt(32);
                this.rollTime = now;
                this.dirtyFlags |= 128;
            }
        }

        // Stages 50 to 69 always repaint the panel and the sprites (68 is 64 | 4). Elsewhere, 191
        // clears the panel bit.
        if (this.stageId >= 50 && this.stageId < 70) {
            this.dirtyFlags |= 68;
        } else {
            this.dirtyFlags &= 191;
        }

        if (GameCanvas.gameState == 0 && (this.stageId == 79 || this.stageId == 78)) {
            this.dirtyFlags |= 4;
        }

        // rebuildImages runs before the zero check, so it runs on every paint that has bit 4 set.
        if ((this.dirtyFlags & 4) != 0) {
            for (int idx = 0; idx < this.spriteCount; ++idx) {
                this.sprites[idx].rebuildImages();
            }
        }

        // Returns before any drawing, leaving the mask as it is.
        if (this.dirtyFlags == 0) {
            return;
        }

        if (this.stageId == 75 || this.stageId == 74) {
            int activeIndex = this.findActiveIndex();
            // An active index of 3 yields a label ending in 4/10, and no highlight yields 0/10.
            // setLabel sets bits only when the text changes, and because the track and sprite bits
            // are tested below, a new label appears in this same paint.
            this.setLabel(GameCanvas.strings[20][0] + (activeIndex + 1) + "/" + 10);
        }

        if ((this.dirtyFlags & 1) != 0) {
            // Stage -10 and stages 11 to 14 use image 15 at the origin as their whole background.
            if (this.stageId != -10 && (this.stageId < 11 || this.stageId > 14)) {
                int title;
                if (this.stageId != 48 && this.stageId != 49) {
                    if (this.stageId >= 50 && this.stageId <= 69) {
                        g.drawImage(GameCanvas.images[14], this.screen.left - 18, this.screen.top - 95 - 11, 20);
                    } else {
                        if (this.stageId >= 150) {
                            g.setClip(0, 1, 128, 148 - 11);
                            if (this.overlayImage != null) {
                                g.drawImage(this.overlayImage, 0, 0, 20);
                            }
                        } else if (this.stageId >= 70 && this.stageId <= 77 && GameCanvas.gameState == 10 && (GameCanvas.nextState == 50 || this.variant == 1)) {
                            g.setColor(1056832);
                            g.fillRect(0, this.screen.top - 10 - 5, 128, 148 - 10 - this.screen.top + 15);
                            title = this.screen.top - 95 - 11;
                            g.drawImage(GameCanvas.images[14], this.screen.left - 18, title - (120 - this.screen.top) / 8, 20);
                            g.drawImage(GameCanvas.images[45], this.screen.left - 18 + 26, title - (120 - this.screen.top) / 8 + 51, 20);
                            g.drawImage(GameCanvas.images[30 + this.leftFigure], this.screen.left - 18 + 69, title - (120 - this.screen.top) / 8 + 54, 36);
                            g.drawImage(GameCanvas.images[33 + this.rightFigure], this.screen.left - 18 + 111, title - (120 - this.screen.top) / 8 + 54, 40);
                        } else {
                            // State -1 fills all 148 rows with one colour. Other states fill only
                            // the 137 rows above the bottom bar.
                            if (GameCanvas.gameState == -1) {
                                g.setClip(0, 1, 128, 148);
                                g.setColor(16777215);
                                g.fillRect(0, 1, 128, 148);
                            } else {
                                g.setClip(0, 1, 128, 148 - 11);
                                g.setColor(1056832);
                                g.fillRect(0, 1, 128, 148 - 11);
                            }
                        }
                    }
                } else {
                    // Stages 48 and 49 draw images 14 and 15 side by side, 128 pixels apart, with
                    // the side image and both figures at fixed heights.
                    title = 11;
                    g.drawImage(GameCanvas.images[14], this.screen.left - 18, this.screen.top - 95 - title, 20);
                    g.drawImage(GameCanvas.images[45], this.screen.left - 18 + 26, 51, 20);
                    g.drawImage(GameCanvas.images[30 + this.leftFigure], this.screen.left - 18 + 69, 54, 36);
                    g.drawImage(GameCanvas.images[33 + this.rightFigure], this.screen.left - 18 + 111, 54, 40);
                    g.drawImage(GameCanvas.images[15], this.screen.left - 18 + 128, this.screen.top - 95 - title, 20);
                }
            } else {
                g.drawImage(GameCanvas.images[15], 0, 0, 20);
            }
        } else if (this.stageId >= 50 && this.stageId <= 69) {
            // Without the background bit, stages 50 to 69 still redraw image 14 inside rows 1 to
            // 91, so the panel drawn next always lands on a fresh base.
            g.setClip(0, 1, 128, 91);
            g.drawImage(GameCanvas.images[14], this.screen.left - 18, this.screen.top - 95 - 11, 20);
        }

        if ((this.dirtyFlags & 64) != 0) {
            this.drawPanel(g, this.stageId);
        }

        if (this.stageId == -10) {
            this.clipRect.applyClip(g);
            int transform = 0;
            // Each die is mirrored (transform 2) when its pair of bits in diceRoll is all zero:
            // bits 48, 12 and 3 for the three dice. diceRoll 36 (binary 100100) leaves the first
            // two dice unmirrored and mirrors the third.
            if ((this.diceRoll & 48) == 0) {
                transform += 2;
            }

            Image firstDie = GameCanvas.images[40];
            g.drawRegion(firstDie, 0, 0, firstDie.getWidth(), firstDie.getHeight(), transform, 19, 60, 20);
            transform = 0;
            if ((this.diceRoll & 12) == 0) {
                transform += 2;
            }

            Image secondDie = GameCanvas.images[40];
            g.drawRegion(secondDie, 0, 0, secondDie.getWidth(), secondDie.getHeight(), transform, 27, 71, 20);
            transform = 0;
            if ((this.diceRoll & 3) == 0) {
                transform += 2;
            }

            Image thirdDie = GameCanvas.images[40];
            g.drawRegion(thirdDie, 0, 0, thirdDie.getWidth(), thirdDie.getHeight(), transform, 35, 58, 20);
        }

        // The track is drawn only for positive stage IDs.
        if ((this.dirtyFlags & 12) != 0 && this.stageId > 0) {
            this.drawTrack(g);
        }

        this.clipRect.applyClip(g);
        // Sprites are clipped to the screen rectangle, except on stage -2, which widens the clip
        // to the whole 128 by 148 area.
        this.screen.clipAndTest(g);
        if (this.stageId == -2) {
            g.setClip(0, 1, 128, 148);
        }

        if ((this.dirtyFlags & 4) != 0) {
            // Stages 70, 71, 73, 76 and 77 paint from the last sprite to the first, so lower
            // indices end up on top.
            if (this.stageId != 70 && this.stageId != 71 && this.stageId != 76 && this.stageId != 77 && this.stageId != 73) {
                for(int index = 0; index < this.spriteCount; ++index) {
                    this.sprites[index].paint(g);
                }
            } else {
                for(int index = this.spriteCount - 1; index >= 0; --index) {
                    this.sprites[index].paint(g);
                }
            }

            // 251 clears only the sprite bit.
            this.dirtyFlags &= 251;
        }

        this.clipRect.applyClip(g);
        // The bottom bar is drawn for non-negative stages and for stage -10.
        if ((this.dirtyFlags & 32) != 0 && (this.stageId >= 0 || this.stageId == -10)) {
            this.drawBottomBar(g);
            this.dirtyFlags &= 223;
        }

        System.gc();
        // Zeroes every bit, including ones no layer above consumed this frame.
        this.dirtyFlags = 0;
    }

    /**
     * Runs once per activation; updated blocks later calls. A pending menu index selects that
     * sprite on stages 50 and -10, and on stage 50 the world also scrolls to it.
     */
    public final void update() {
        if (this.updated) {
            return;
        }

        if (GameCanvas.selectedMenuIndex >= 0) {
            if (this.stageId == 50) {
                // Only an active sprite at an index above 0 is unhighlighted before the pending
                // index is selected.
                if (this.findActiveIndex() > 0) {
                    this.sprites[this.findActiveIndex()].setHighlighted(false);
                }

                this.sprites[GameCanvas.selectedMenuIndex].setHighlighted(true);
                // Moves world relative to its current position, by minus the selected sprite's
                // top.
                this.world.move(0, -this.sprites[GameCanvas.selectedMenuIndex].bounds.top);
                GameCanvas.selectedMenuIndex = -1;
                this.updated = true;
            } else if (this.stageId == -10) {
                this.timeMark = 0L;
                this.sprites[0].setHighlighted(false);
                this.timeMark = 0L;
                this.sprites[GameCanvas.selectedMenuIndex].setHighlighted(true);
                this.timeMark = 0L;
                GameCanvas.selectedMenuIndex = -1;
                this.updated = true;
            }
        }

        // Runs when no pending index was applied, including on stages other than 50 and -10 where
        // a pending index is left untouched.
        if (!this.updated) {
            // selects the first sprite that accepts selection
            for(int index = 0; index < this.spriteCount && !this.sprites[index].setHighlighted(true); ++index) {
                ;
            }
        }

        long now = System.currentTimeMillis();
        switch(this.stageId) {
            // Panel stages start the 3-second hint and reset the flash. They fall through to the
            // default branch on purpose, to force a full repaint and mark the screen updated.
            case 50:
            case 52:
            case 53:
            case 55:
            case 56:
            case 57:
            case 69:
                // A 500 ms interval means the first flash comes half a second after entry, rather
                // than after a random interval.
                this.flashing = false;
                this.flashInterval = 500;
                this.flashTime = now;
                this.hintShowing = true;
                this.hintStart = now;
            default:
                this.dirtyFlags = 255;
                System.gc();
                this.updated = true;
        }
    }
}
