/*
 * Draws the in-game message layer: either a scrolling text panel or option box, or, when no
 * message is due, the bottom HUD bar for the unit chosen by the GameController. The constructor
 * copies the HUD and effect sprite sheets from the AssetManager singleton and fixes the geometry
 * of both TextBlocks, so those sheets must already be loaded. showMessage and setText choose the
 * text and which box shows it, and tick or tickWithScroll advance the shared timers. render then
 * reads those timers: elapsedTime picks animation frames, cycleTime makes the scroll arrows bob,
 * and delayTicks holds the message back until it reaches zero.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Message/dialog box rendering and text display.
 * Manages message text display with HUD boxes, scrolling, and option menus.
 */
public final class MessageBox {

    /**
     * Sum of every delta passed to tick or tickWithScroll; divided by 100 it gives the animation
     * frame index used by render and renderMessage.
     */
    private int elapsedTime;
    private GameController controller;
    /**
     * Also a sum of deltas, but only read modulo 1000 to make the triangle wave that moves the
     * scroll arrows.
     */
    private int cycleTime;
    /**
     * Countdown set by showMessage; while above zero, isReady returns false and render draws the
     * HUD bar instead of the message. The tick methods never let it go below zero.
     */
    private int delayTicks;
    private boolean visible;

    private SpriteSheet hudSprites;
    private SpriteSheet effectSprites;
    /**
     * Inset of the full-screen text panel from each screen edge, one twentieth of the screen
     * width.
     */
    private int margin;

    private TextBlock optionBox;
    private TextBlock textBox;

    /**
     * Chooses which TextBlock render and tickWithScroll use: the centred option box when true, the
     * full-screen text box when false.
     */
    private boolean useOptionBox;

    /**
     * Set once when the class is initialised, so the screen width must already be known by then;
     * it is the border thickness for every drawing path that runs when the border sprite frames
     * are empty.
     */
    private static final int borderSize = GameScreen.getScreenWidth() / 20;

    /**
     * The sprite sheet references are read once here, so a sheet reloaded later in AssetManager is
     * not seen by this object. hudSprites and effectSprites must be non-null, or the geometry code
     * below fails.
     */
    public MessageBox(GameController controller) {
        AssetManager assets;
        assets = AssetManager.getInstance();
        this.controller = controller;
        this.hudSprites = assets.hudSprites;

        optionBox = new TextBlock();
        textBox = new TextBlock();

        optionBox.init(GameController.getStrings(), false, false);
        textBox.init(GameController.getStrings(), false, false);

        effectSprites = assets.effectSprites;
        margin = GameScreen.getScreenWidth() / 20;

        // HUD frames 24 and 25 supply the top-left and bottom-right points of the option area. The
        // width leaves out two widths of frame 26, the sprite that render draws as the upward
        // scroll marker.
        int left = hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
        int top = hudSprites.getFirstPartY(24, 0, 0) + hudSprites.getFrameOffsetY(24, 0);
        int right = hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
        int bottom = hudSprites.getFirstPartY(25, 0, 0) + hudSprites.getFrameOffsetY(25, 0);
        int width = right - left - 2 * hudSprites.getFrameWidth(26, 0);
        int height = bottom - top;

        // Those points are relative to the HUD frame origin; adding getCenterX and getCenterY
        // moves them so the area is centred on screen.
        optionBox.setX(left + getCenterX());
        optionBox.setY(top + getCenterY());
        optionBox.setWidth(width);
        optionBox.setHeight(height);

        int x, y, w, h;
        // With the border tiles present, the text inset is the margin plus 5/4 of a tile size;
        // otherwise borderSize takes the tile's place. Example: width 240 gives margin 12 and
        // borderSize 12, so x = 12 + 15 = 27, and w = 240 - 54 - the width of arrow frame 19.
        if (effectSprites.frames[23].length > 0) {
            x = margin + (effectSprites.getFrameWidth(23, 0) * 5) / 4;
            y = margin + (effectSprites.getFrameHeight(22, 0) * 5) / 4;
            w = GameScreen.getScreenWidth() - x * 2 - effectSprites.getFrameWidth(19, 0);
            h = GameScreen.getScreenHeight() - y * 2;
        } else {
            x = margin + (borderSize * 5) / 4;
            y = margin + (borderSize * 5) / 4;
            w = GameScreen.getScreenWidth() - x * 2 - effectSprites.getFrameWidth(19, 0);
            h = GameScreen.getScreenHeight() - y * 2;
        }
        textBox.setX(x);
        textBox.setY(y);
        textBox.setWidth(w);
        textBox.setHeight(h);
        textBox.setLineGap(3);

        // The same option rectangle, in screen coordinates, is passed to GameCore so other drawing
        // can be placed inside it.
        int boxLeft = getCenterX() + hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
        int boxRight = getCenterX() + hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
        int boxTop = getCenterY() + hudSprites.getFirstPartY(24, 0, 0) + hudSprites.getFrameOffsetY(24, 0);
        int boxBottom = getCenterY() + hudSprites.getFirstPartY(25, 0, 0) + hudSprites.getFrameOffsetY(25, 0);
        GameCore.setLabelPosition(boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop);
    }

    /**
     * Uses the height of HUD frame 0 when it has parts. Otherwise it uses the bottom edge of frame
     * 11: first-part y plus frame offset plus height.
     */
    public final int getBarHeight() {
        if (hudSprites.frames[0].length > 0) {
            return hudSprites.getFrameHeight(0, 0);
        }
        return hudSprites.getFirstPartY(11, 0, 0) + hudSprites.getFrameOffsetY(11, 0)
                + hudSprites.getFrameHeight(11, 0);
    }

    /**
     * In both branches the text goes into textBox and the full-screen panel is selected. A null
     * array hides the message, and delayTicks keeps its current value.
     */
    public final void setText(char[] text, boolean isOption) {
        if (isOption) {
            textBox.setText(text);
            visible = text != null;
            useOptionBox = false;
        } else {
            textBox.setText(text);
            visible = text != null;
            useOptionBox = false;
        }
    }

    /**
     * A negative id only hides the message. Otherwise the string goes into the box selected by
     * isOption, and any earlier delay is replaced. Example: showMessage(5, false, 300) followed by
     * three tick(100) calls makes isReady true.
     */
    public final void showMessage(int stringId, boolean isOption, int delay) {
        if (stringId >= 0) {
            if (!isOption) {
                textBox.setText(GameController.getStrings().getText(stringId));
            } else {
                optionBox.setText(GameController.getStrings().getText(stringId));
            }
            visible = true;
            useOptionBox = isOption;
            delayTicks = delay;
        } else {
            visible = false;
        }
    }

    /**
     * True only when a message is visible and its delay has fully run out.
     */
    public final boolean isReady() {
        if (delayTicks > 0) {
            return false;
        }
        return visible;
    }

    public final void tick(int delta) {
        elapsedTime += delta;
        cycleTime += delta;
        delayTicks -= delta;
        if (delayTicks < 0) {
            delayTicks = 0;
        }
    }

    /**
     * Advances the timers exactly as tick does. Scrolling is applied only while a message is
     * visible, and only to the active box; up and down can both act in the same call.
     */
    public final void tickWithScroll(int delta, boolean up, boolean down) {
        elapsedTime += delta;
        cycleTime += delta;
        delayTicks -= delta;
        if (delayTicks < 0) {
            delayTicks = 0;
        }
        if (visible) {
            // Scroll speed is five font lines per unit of delta; scrollUp/scrollDown are handed this
            // rate and the elapsed delta.
            int scrollAmount = GameController.getStrings().getFont().getHeight() * 5;
            if (up) {
                if (useOptionBox) {
                    optionBox.scrollUp(scrollAmount, delta);
                } else {
                    textBox.scrollUp(scrollAmount, delta);
                }
            }
            if (down) {
                if (useOptionBox) {
                    optionBox.scrollDown(scrollAmount, delta);
                } else {
                    textBox.scrollDown(scrollAmount, delta);
                }
            }
        }
    }

    /**
     * Adds the heights of effect frames 22 and 21, the top and bottom border tiles that drawFrame
     * lays down.
     */
    public static int getPanelHeight() {
        SpriteSheet sprites = AssetManager.getInstance().effectSprites;
        return (sprites.getFrameHeight(22, 0) + sprites.getFrameHeight(21, 0));
    }

    /**
     * Draws a frame of the given size centred on screen: a gradient fill first, then a border made
     * from effect tiles 21 to 29 or, if frame 22 is empty, from flat rectangles. The clip is reset
     * to the full screen at the end, so any clip the caller set is lost.
     */
    public static void drawFrame(Graphics g, int width, int height) {
        SpriteSheet sprites = AssetManager.getInstance().effectSprites;
        int left = (GameScreen.getScreenWidth() - width) / 2;
        int right = left + width;
        int top = (GameScreen.getScreenHeight() - height) / 2;
        int bottom = top + height;

        int bgColor1 = 2385956; // 0x246824
        int bgColor2 = 0; // 0x000000
        // Each half is height/2 + height%2 rows tall and the lower one starts at top + height/2.
        // For an odd height of 101, both halves are 51 rows and overlap by one row, so no row is
        // left unfilled.
        GameUtil.fillGradient(g, left, top, width - 1, height / 2 + height % 2, bgColor1, bgColor2);
        GameUtil.fillGradient(g, left, top + height / 2, width - 1, height / 2 + height % 2, bgColor1, bgColor2);

        g.setClip(left, top, width, height);

        if (sprites.frames[22].length > 0) {
            int tileWidth = sprites.getFrameWidth(22, 0);
            // Whole tiles repeat while one still fits before the right edge, then one last tile is
            // placed flush against that edge. Example: width 100 with 30-wide tiles draws at
            // offsets 0, 30 and 60, then at 70, overlapping the previous tile.
            for (int x = left; x + tileWidth < right; x += tileWidth) {
                sprites.drawFrameClipped(g, 22, 0, x, top, 0);
                sprites.drawFrameClipped(g, 21, 0, x, bottom, 0);
            }
            sprites.drawFrameClipped(g, 22, 0, right - tileWidth, top, 0);
            sprites.drawFrameClipped(g, 21, 0, right - tileWidth, bottom, 0);

            // The side tiles use the same pattern vertically. The right-hand tiles are placed at x
            // = right itself, so their position within the frame comes from the sprite data.
            int tileHeight = sprites.getFrameHeight(23, 0);
            for (int y = top; y + tileHeight < bottom; y += tileHeight) {
                sprites.drawFrameClipped(g, 23, 0, left, y, 0);
                sprites.drawFrameClipped(g, 24, 0, right, y, 0);
            }
            sprites.drawFrameClipped(g, 23, 0, left, bottom - tileHeight, 0);
            sprites.drawFrameClipped(g, 24, 0, right, bottom - tileHeight, 0);

            // Corner pieces are drawn last so they cover the ends of the edge tiles.
            sprites.drawFrameClipped(g, 25, 0, left, top, 0);
            sprites.drawFrameClipped(g, 26, 0, right, top, 0);
            sprites.drawFrameClipped(g, 28, 0, left, bottom, 0);
            sprites.drawFrameClipped(g, 27, 0, right, bottom, 0);

            // The width sum is taken before the check; the optional frame 29 sits immediately left
            // of the top-right corner piece.
            int totalTileWidth = sprites.getFrameWidth(26, 0) + sprites.getFrameWidth(29, 0);
            if (sprites.frames[29].length > 0) {
                sprites.drawFrameClipped(g, 29, 0, right - totalTileWidth, top, 0);
            }
        } else {
            // The flat border is borderSize thick, with shading strips a quarter of that
            // thickness, and the outline is drawn last.
            int green1 = 4222757;
            g.setColor(green1);
            g.fillRect(left, top, width, borderSize);
            g.fillRect(left, bottom - borderSize, width, borderSize);

            int shadowSize = borderSize / 4;
            int grayColor = 6728260;
            g.setColor(grayColor);
            g.fillRect(left, bottom - borderSize, width, shadowSize);
            int darkGray = 3691804;
            g.setColor(darkGray);
            g.fillRect(left, top + borderSize - shadowSize, width, shadowSize);

            g.setColor(green1);
            g.fillRect(left, top, borderSize, height);
            g.fillRect(right - borderSize, top, borderSize, height);

            g.setColor(grayColor);
            g.fillRect(left, top, width, shadowSize);
            g.setColor(darkGray);
            g.fillRect(left, bottom - shadowSize, width, shadowSize);

            g.setColor(0);
            g.drawRect(left, top, width, height);
        }

        g.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Returns the shift that puts the midpoint of the frame 24 to 25 span at the screen centre.
     * Example: screen 240, minX 10, maxX 150 gives 120 - 80 = 40, so the box covers 50 to 190.
     */
    private int getCenterX() {
        int minX = hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
        int maxX = hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
        int total = minX + maxX;
        return GameScreen.getScreenWidth() / 2 - total / 2;
    }

    private int getCenterY() {
        int minY = hudSprites.getFirstPartY(24, 0, 0) + hudSprites.getFrameOffsetY(24, 0);
        int maxY = hudSprites.getFirstPartY(25, 0, 0) + hudSprites.getFrameOffsetY(25, 0);
        int total = minY + maxY;
        return GameScreen.getScreenHeight() / 2 - total / 2;
    }

    /**
     * When HUD frame 0 has parts, only the animated frame 22 is drawn. Otherwise a filled box is
     * built around the frames 24 and 25 area first and frame 22 is laid over it. The modulo
     * requires frame 22 to have at least one image, or it divides by zero.
     */
    private void drawBox(Graphics g, int animFrame) {
        if (hudSprites.frames[0].length > 0) {
            int cx = getCenterX();
            int cy = getCenterY();
            hudSprites.drawFrameClipped(g, 22, animFrame % hudSprites.frames[22].length, cx, cy, 1);
        } else {
            int cx = getCenterX();
            int cy = getCenterY();

            int left = cx + hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
            int top = cy + hudSprites.getFirstPartY(24, 0, 0) + hudSprites.getFrameOffsetY(24, 0);
            int right = cx + hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
            int bottom = cy + hudSprites.getFirstPartY(25, 0, 0) + hudSprites.getFrameOffsetY(25, 0);

            // The background extends three pixels past the text area on each side, and the border
            // sits outside that.
            left -= 3;
            top -= 3;
            right += 3;
            bottom += 3;

            int bgGray = 1127202; // 0x113322
            g.setColor(bgGray);
            g.fillRect(left, top, right - left, bottom - top);

            int boxLeft = left - borderSize;
            int boxTop = top - borderSize;
            int boxRight = right + borderSize;
            int boxBottom = bottom + borderSize;
            int boxWidth = boxRight - boxLeft;
            int boxHeight = boxBottom - boxTop;

            int green1 = 4222757;
            g.setColor(green1);
            g.fillRect(boxLeft, boxTop, boxWidth, borderSize);
            g.fillRect(boxLeft, boxBottom - borderSize, boxWidth, borderSize);

            int shadowSize = borderSize / 4;
            int grayColor = 6728260;
            g.setColor(grayColor);
            g.fillRect(boxLeft, boxBottom - borderSize, boxWidth, shadowSize);
            int darkGray = 3691804;
            g.setColor(darkGray);
            g.fillRect(boxLeft, boxTop + borderSize - shadowSize, boxWidth, shadowSize);

            g.setColor(green1);
            g.fillRect(boxLeft, boxTop, borderSize, boxHeight);
            g.fillRect(boxRight - borderSize, boxTop, borderSize, boxHeight);

            g.setColor(grayColor);
            g.fillRect(boxLeft, boxTop, boxWidth, shadowSize);
            g.setColor(darkGray);
            g.fillRect(boxLeft, boxBottom - shadowSize, boxWidth, shadowSize);

            // Drawn after the fill and border so the sprite sits on top of them, with the black
            // outline added last.
            hudSprites.drawFrameClipped(g, 22, animFrame % hudSprites.frames[22].length, getCenterX(), getCenterY(),
                    1);
            g.setColor(0);
            g.drawRect(boxLeft, boxTop, boxWidth, boxHeight);
        }
    }

    /**
     * slide is a value out of 500 for the bottom HUD bar: 0 shows the whole bar height and
     * 500 pushes it fully off screen.
     */
    public final void render(Graphics g, int slide) {
        int width = GameScreen.getScreenWidth();
        int height = GameScreen.getScreenHeight();
        // One animation step per 100 units of elapsed time.
        int animFrame = elapsedTime / 100;

        // A message replaces the HUD bar only once it is visible and its delay has run out.
        if (visible && delayTicks <= 0) {
            // Folding the value at 500 makes bobTime rise from 0 to 500 and fall back over each
            // 1000 units. Scaled to the height of frame 26: bobTime 250 with an 8-pixel frame
            // gives a bob of 4.
            int bobTime = cycleTime % 1000;
            if (bobTime > 500) {
                bobTime = 1000 - bobTime;
            }
            int bobAmount = (bobTime * hudSprites.getFrameHeight(26, 0)) / 500;

            if (useOptionBox) {
                drawBox(g, animFrame);
                optionBox.paint(g, 0, 0);
                if (optionBox.canScrollUp()) {
                    hudSprites.drawFrameClipped(g, 26, 0, getCenterX(), getCenterY() + bobAmount, 1);
                }
                if (optionBox.canScrollDown()) {
                    hudSprites.drawFrameClipped(g, 27, 0, getCenterX(), getCenterY() - bobAmount, 1);
                }
            } else {
                // The text panel covers the screen less the margin on every side, and its scroll
                // arrows sit just inside the right border.
                int frameWidth = width - 2 * margin;
                int frameHeight = height - 2 * margin;
                drawFrame(g, frameWidth, frameHeight);
                textBox.paint(g, 0, 0);
                if (textBox.canScrollUp()) {
                    int arrowX = width - effectSprites.getFrameWidth(19, 0) - margin;
                    int arrowY;
                    if (effectSprites.frames[22].length > 0) {
                        arrowY = margin + effectSprites.getFrameHeight(22, 0);
                        arrowX -= effectSprites.getFrameWidth(24, 0);
                    } else {
                        arrowY = margin + borderSize;
                        arrowX -= borderSize;
                    }
                    arrowY += effectSprites.getFrameHeight(19, 0) / 2 + bobAmount;
                    effectSprites.drawFrameClipped(g, 19, 0, arrowX, arrowY, 0);
                }
                if (textBox.canScrollDown()) {
                    int arrowX = width - effectSprites.getFrameWidth(19, 0) - margin;
                    int arrowY;
                    if (effectSprites.frames[21].length > 0) {
                        arrowY = height - margin - effectSprites.getFrameHeight(21, 0);
                        arrowX -= effectSprites.getFrameWidth(24, 0);
                    } else {
                        arrowY = height - margin - borderSize;
                        arrowX -= borderSize;
                    }
                    // The down arrow is lifted above the bottom border by half its own height plus
                    // one pixel, then moved by the bob in the opposite direction to the up arrow.
                    arrowY -= effectSprites.getFrameHeight(20, 0) / 2 + 1;
                    arrowY -= bobAmount;
                    effectSprites.drawFrameClipped(g, 20, 0, arrowX, arrowY, 0);
                }
                GameCore.paintBackground(g, 0, -1, -1);
            }
        } else {
            // When frame 0 exists, barH and the gauge values stay 0; the fallback health and
            // reload drawing below reads them.
            int barX;
            int barY;
            int barW = 0;
            int barH = 0;
            int gaugeX = 0;
            int gaugeY = 0;
            int gaugeW = 0;
            int gaugeH = 0;
            if (hudSprites.frames[0].length > 0) {
                barX = (GameScreen.getScreenWidth() - hudSprites.getFrameWidth(0, 0)) / 2;
                // For a 40-high bar and slide 250, barY is height - 40*250/500 = height - 20, so
                // half the bar shows.
                barY = height - (hudSprites.getFrameHeight(0, 0) * (500 - slide)) / 500;
                hudSprites.drawFrameClipped(g, 0, 0, barX, barY, 0);
            } else {
                // The fallback bar is a step shape: the left 30% of the screen is the full bar
                // height and the rest is three quarters of it. Example: width 240 gives a step at
                // x = 72.
                barX = 0;
                barH = hudSprites.getFirstPartY(11, 0, 0) + hudSprites.getFrameOffsetY(11, 0)
                        + hudSprites.getFrameHeight(11, animFrame);
                int bottomH = (barH * 3) / 4;
                barY = height - (barH * (500 - slide)) / 500;
                int bottomY = barY + (barH - bottomH);
                int bgGray = 3376901; // 0x338705
                g.setColor(bgGray);
                int stepX = (width * 3) / 10;
                g.fillRect(0, barY, stepX, barH);
                g.fillRect(stepX, bottomY, width - stepX, bottomH);

                // The dark gauge box is centred on frame 23's minimum x and sized from the frame
                // 11 height, using the same slide rule as the bar.
                int kindX = AssetManager.getInstance().hudSprites.getMinX(23, 0);
                int barWidth = width / 5;
                int kindHeight = AssetManager.getInstance().hudSprites.getFirstPartY(11, 0, 0)
                        + AssetManager.getInstance().hudSprites.getFrameOffsetY(11, 0)
                        + AssetManager.getInstance().hudSprites.getFrameHeight(11, 0);
                int kindBottomH = (kindHeight * 3) / 4;
                int kindY = height - (kindHeight * (500 - slide)) / 500;
                int kindBottomY = kindY + (kindHeight - kindBottomH);
                int[] bars = new int[4];
                bars[0] = kindX - barWidth / 2;
                bars[1] = kindBottomY + kindHeight / 10;
                bars[2] = barWidth;
                bars[3] = kindBottomH - (2 * kindBottomH) / 10;
                gaugeX = bars[0];
                gaugeY = bars[1];
                gaugeW = bars[2];
                gaugeH = bars[3];
                int color = 1850145; // 0x1C3B21
                g.setColor(color);
                g.fillRect(gaugeX, gaugeY, gaugeW, gaugeH);
                g.setColor(0);
                g.drawLine(0, barY - 1, stepX, barY - 1);
                g.drawLine(stepX, barY - 1, stepX, bottomY - 1);
                g.drawLine(stepX, bottomY - 1, width, bottomY - 1);
                GameController.paintBackground(g, -1, -1, 3);
            }
            // Horizontal centre later used for the ammunition text.
            int kindX = hudSprites.getMinX(23, 0);
            hudSprites.drawFrameClipped(g, 1, animFrame % hudSprites.frames[1].length, barX, barY, 0);
            // A unit must be selected; its health, kind and ammunition all come from it.
            PlayerUnit unit = controller.getSelectedUnit();
            if (hudSprites.frames[2].length > 0) {
                int frameW = hudSprites.getFrameWidth(2, 0);
                int centerOffset = hudSprites.getFrameCenterX(2, 0);
                int clipHalf = frameW / 2;
                // The progress strip is clipped to a width in proportion to remaining/max;
                // getMaxHealth must be non-zero.
                int progressW = (frameW * unit.getHealth()) / unit.getMaxHealth();
                g.setClip(centerOffset - clipHalf + barX, 0, progressW, height);
                hudSprites.drawFrameClipped(g, 2, 0, barX, barY, 0);
                g.setClip(0, 0, width, height);
            } else {
                // The fallback health line is 3 pixels tall, red over black, at two thirds of
                // barH. Example: a 48-pixel bar with health 30 of 60 fills 24 pixels.
                int kindRight = hudSprites.getMinX(1, 0) + hudSprites.getFrameWidth(1, 0) + 1;
                int barWidth = width / 5;
                int kindY = barY + (barH << 1) / 3;
                int progressW = (barWidth * unit.getHealth()) / unit.getMaxHealth();
                g.setColor(0);
                g.fillRect(kindRight, kindY - 1, barWidth, 3);
                int lineColor = 0xff0000;
                g.setColor(lineColor);
                g.fillRect(kindRight, kindY - 1, progressW, 3);
            }
            // The unit kind picks icon frame kind + 4 and optional frame kind + 11. The variable
            // is later reused as a vertical offset.
            int kindType = unit.getKind();
            hudSprites.drawFrameClipped(g, kindType + 4, 0, barX, barY, 0);
            // With no actor, the reload gauge is skipped and the ammunition text is always shown.
            Actor brain = controller.getSelectedUnit().getBrain();
            if (brain != null && brain.isReloading()) {
                if (hudSprites.frames[3].length > 0) {
                    int frameOffsetX1 = hudSprites.getFirstPartX(3, 0, 0);
                    int hudFrameW = hudSprites.getFrameWidth(3, 0);
                    // Frame 3 is clipped to the part past the reload still to run;
                    // getReloadTime must be non-zero.
                    int remainingW = brain.getReload() * hudFrameW / brain.getReloadTime();
                    g.setClip(barX + frameOffsetX1, 0, hudFrameW - remainingW, height);
                    hudSprites.drawFrameClipped(g, 3, 0, barX, barY, 0);
                    g.setClip(0, 0, width, height);
                } else {
                    // The fallback reload gauge is inset inside the box drawn earlier in this path,
                    // with gaugeW and gaugeH taken from it; if frame 2 exists but frame 3 does not,
                    // those stay 0.
                    int reloadInset = barH / 15;
                    int reloadWidth = gaugeW - reloadInset * 2;
                    int reloadHeight = gaugeH - reloadInset * 2;
                    int reloadFill = reloadWidth - (brain.getReload() * reloadWidth) / brain.getReloadTime();
                    int reloadColor = 7960709; // 0x797885
                    g.setColor(reloadColor);
                    g.fillRect(gaugeX + reloadInset, gaugeY + reloadInset, reloadFill, reloadHeight);
                }
            }
            // Frames from 11 on are optional per kind; the clip and reserve rounds show as "x/y" only
            // while the actor is not running, and always for a unit without one.
            if (hudSprites.frames[kindType + 11].length > 0) {
                hudSprites.drawFrameClipped(g, kindType + 11, 0, barX, barY, 0);
                StringBuffer sb;
                if (brain == null || !brain.isReloading()) {
                    // kindType now holds frame 23's minimum y, the vertical offset of the
                    // ammunition text inside the bar.
                    kindType = hudSprites.getMinY(23, 0);
                    sb = new StringBuffer();
                    sb = sb.append(unit.getAmmo());
                    sb = sb.append("/");
                    sb = sb.append(unit.getReserve());
                    GameController.getStrings().drawText(g, sb.toString().toCharArray(), kindX, barY + kindType,
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draws the option box on every call. Only while the controller's text input is active does it
     * add the pending text, centred in the frames 24 and 25 area.
     */
    public final void renderMessage(Graphics g) {
        drawBox(g, elapsedTime / 100);

        if (controller.textInputActive) {
            int cx = getCenterX();
            int cy = getCenterY();
            int left = cx + hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
            int top = cy + hudSprites.getFirstPartY(24, 0, 0) + hudSprites.getFrameOffsetY(24, 0);
            int right = cx + hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
            int bottom = cy + hudSprites.getFirstPartY(25, 0, 0) + hudSprites.getFrameOffsetY(25, 0);
            int midX = (left + right) / 2;
            int midY = (top + bottom) / 2;
            GameController.getStrings().drawText(g, controller.pendingText, midX, midY,
                    Graphics.VCENTER | Graphics.HCENTER);
            GameController.paintBackground(g, 0, -1, 1);
        }
    }

    /**
     * The height is reduced by one before being passed on; the line is drawn as two mirrored
     * gradients meeting at the box's middle.
     */
    public final void drawDivider(Graphics g, int y, int height) {
        // Each half is (right - left) / 2 wide; for an odd span the last column is left uncovered.
        height--;
        int cx = getCenterX();
        int left = cx + hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
        int right = cx + hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
        g.setColor(0);
        int lineColor1 = 6262293; // 0x5F8E15
        int lineColor2 = 3430950; // 0x345A26
        GameUtil.drawGradientLines(g, left, y, (right - left) / 2, height, lineColor1, lineColor2);
        GameUtil.drawGradientLines(g, left + (right - left) / 2, y, (right - left) / 2, height, lineColor2, lineColor1);
    }

    /**
     * Uses the same bob as render. The up arrow sits above the box top and moves upward, the down
     * arrow sits at the bottom and moves downward, and both are centred horizontally in the box.
     */
    public final void drawArrows(Graphics g) {
        int bobTime = cycleTime % 1000;
        if (bobTime > 500) {
            bobTime = 1000 - bobTime;
        }
        int bobAmount = (bobTime * hudSprites.getFrameHeight(26, 0)) / 500;
        int cx = getCenterX();
        int cy = getCenterY();
        int left = cx + hudSprites.getFirstPartX(24, 0, 0) + hudSprites.getFrameOffsetX(24, 0);
        int right = cx + hudSprites.getFirstPartX(25, 0, 0) + hudSprites.getFrameOffsetX(25, 0);
        int top = cy + hudSprites.getFirstPartY(24, 0, 0) + hudSprites.getFrameOffsetY(24, 0);
        int bottom = cy + hudSprites.getFirstPartY(25, 0, 0) + hudSprites.getFrameOffsetY(25, 0);
        int arrowX = left + (right - left - effectSprites.getFrameWidth(19, 0)) / 2;
        effectSprites.drawFrameClipped(g, 19, 0, arrowX, top - bobAmount, 0);
        effectSprites.drawFrameClipped(g, 20, 0, arrowX, bottom + bobAmount, 0);
    }
}
