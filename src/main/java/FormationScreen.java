/*
 * Runs a team setup screen where a cursor moves over seven units, buys stat upgrades with team
 * credits, and assigns items from a shared pool to each unit's equipment slots. update drives a
 * state machine: intro animation, browsing, upgrade confirmation, item choosing, exit confirmation
 * and outro animation. draw renders the current state from selection-sheet entries, and falls back
 * to plain rectangles and text when sheet entries are empty. resetSlots must run before item
 * choosing. It appends every equipped item to the team's item list and records the indices, and
 * confirming the exit removes those items again before the controller advances.
 */
import javax.microedition.lcdui.Graphics;

public final class FormationScreen {
    /**
     * Widest stat text allowed for; drawSlot measures it to size its fallback highlight box and
     * column offsets.
     */
    private static char[] maxNumberText = {'9', '9', '9'};

    private GameController controller;
    private int state;
    /**
     * row is the selected unit, 0 to 6. col 0 to 7 are stat columns and col 8 upward are equipment
     * slots, so the slot index is col - 8.
     */
    private int row;
    private int col;
    private boolean wasBack;
    private boolean wasColLeft;
    private boolean wasColRight;
    private boolean wasRowUp;
    private boolean wasRowDown;
    /**
     * Net steps taken while choosing an item: negative for up presses, positive for down presses.
     * Back replays the opposite steps this many times.
     */
    private int swapOffset;
    /**
     * used[k] is true while item k of the team's list sits in some slot. It is only created in
     * resetSlots.
     */
    private boolean[] used;
    /**
     * slots[unit][slot] holds an index into the team's item list, or -1 for an empty slot.
     */
    private int[][] slots;
    private Controller team;
    private TextBlock menu;
    private int scrollTime;
    private int animTime;
    private int spinTime;
    private SpriteSheet itemSprites;

    public FormationScreen(GameController controller, Controller team) {
        this.controller = controller;
        SpriteSheet ss = AssetManager.getInstance().selectionSprites;
        this.team = team;
        // The intro only plays when sheet entry 0 has frames. Otherwise browsing starts with
        // animation 29 parked on its last frame; with 5 frames, 499 / 100 shows frame 4.
        if (ss.frames[0].length > 0)
            state = 0;
        else {
            this.state = 1;
            this.scrollTime = ss.frames[29].length * 100 - 1;
        }
        // Every unit's row is sized from unit 0's equipment size.
        this.slots = new int[7][team.getUnit(0).getEquipmentSize()];
        itemSprites = AssetManager.getInstance().itemSprites;

        int centerX = GameScreen.getScreenWidth() / 2;
        int centerY = GameScreen.getScreenHeight() / 2;
        // The exit menu box is 70% of the screen wide and half its height. On screens up to 132
        // wide, the height becomes width - 10, so 128 gives width 89 and height 118.
        int width = GameScreen.getScreenWidth() * 7 / 10;
        int height = GameScreen.getScreenHeight() / 2;
        if (GameScreen.getScreenWidth() <= 132)
            height = GameScreen.getScreenWidth() - 10;

        this.menu = new TextBlock();
        menu.init(GameController.getStrings(), false, false);

        menu.setX(centerX - width / 2);
        menu.setWidth(width);
        menu.setHeight(height);
        menu.setLineGap(3);
        menu.setText(GameController.getStrings().getText(42));
        // The height then grows to fit the wrapped text plus a message panel and 4 pixels.
        // Centering uses the final height.
        int minHeight = menu.getContentHeight() + MessageBox.getPanelHeight() + 4;
        if (height < minHeight) {
            height = minHeight;
            menu.setHeight(minHeight);
        }
        menu.setY(centerY - height / 2);
        menu.layout();
    }

    /**
     * Puts the cursor on the first unit and stat, then moves equipped items into the pool. Each
     * equipped item is appended to the team's item list and its new index is stored in slots, so
     * indices follow unit order after any items already in the pool. Only the stored indices are
     * marked in used.
     */
    public final void resetSlots() {
        row = 0;
        col = 0;

        PlayerUnit pu;
        Item item;
        for (int i = 0; i < 7; ++i) {
            pu = team.getUnit(i);
            // Slots are walked up to the team's active equipment count, not each unit's own size.
            for (int slot = 0; slot < team.getActiveEquipment().size(); ++slot) {
                item = pu.getEquipment().get(slot);
                if (item != null) {
                    slots[i][slot] = team.getItems().size();
                    team.getItems().add(item);
                } else
                    slots[i][slot] = -1;
            }
        }

        used = new boolean[team.getItems().size()];
        for (int i = 0; i < 7; ++i)
            for (int slot = 0; slot < team.getActiveEquipment().size(); ++slot)
                if (slots[i][slot] >= 0)
                    used[slots[i][slot]] = true;
    }

    /**
     * Checks the candidate index in the cursor's slot. Empty (-1) always passes, which guarantees
     * that the stepping loops in nextItem and previousItem stop. The candidate fails if it is
     * marked used, or if another of this unit's slots holds an item with the same id.
     */
    private boolean isValidPlacement() {
        int slot = col - 8;

        if (slots[row][slot] < 0)
            return true;
        if (used[slots[row][slot]])
            return false;

        PlayerUnit pu = team.getUnit(row);
        Item item = team.getItems().get(slots[row][slot]);

        Item other;
        for (int i = 0; i < pu.getEquipment().size(); ++i)
            if (i != slot && (other = pu.getEquipment().get(i)) != null && other.getId() == item.getId())
                return false;

        return true;
    }

    /**
     * Cycles the slot forward. It frees the current item so the slot's own item is available, then
     * steps up past invalid candidates, wrapping from the last index to -1 and then to 0. Finally
     * it marks the result used and equips it, or equips null for an empty slot. With 3 items and
     * index 1, if item 2 is taken the slot becomes empty.
     */
    private void nextItem() {
        PlayerUnit unit = team.getUnit(row);

        if (slots[row][col - 8] >= 0)
            used[slots[row][col - 8]] = false;

        do {
            ++slots[row][col - 8];
            if (slots[row][col - 8] >= team.getItems().size())
                slots[row][col - 8] = -1;
        } while (!isValidPlacement());

        if (slots[row][col - 8] >= 0)
            used[slots[row][col - 8]] = true;

        Item item = null;
        if (slots[row][col - 8] >= 0)
            item = team.getItems().get(slots[row][col - 8]);
        unit.setEquipmentAt(col - 8, item);
    }

    /**
     * Mirror of nextItem stepping downward; below -1 it wraps to the last index. With 3 free items
     * the order from 0 is 0, -1, 2, 1.
     */
    private void previousItem() {
        PlayerUnit unit = team.getUnit(row);

        if (slots[row][col - 8] >= 0)
            used[slots[row][col - 8]] = false;

        do {
            --slots[row][col - 8];
            if (slots[row][col - 8] < -1)
                slots[row][col - 8] = team.getItems().size() - 1;
        } while (!isValidPlacement());

        if (slots[row][col - 8] >= 0)
            used[slots[row][col - 8]] = true;

        Item item = null;
        if (slots[row][col - 8] >= 0)
            item = team.getItems().get(slots[row][col - 8]);
        unit.setEquipmentAt(col - 8, item);
    }

    /**
     * Checks the stat upgrade under the cursor: it must not be owned already, the unit must be
     * below the upgrade limit, and the price must be within team credits.
     */
    private boolean canBuyItem() {
        PlayerUnit pu = team.getUnit(row);
        if (pu.isUpgraded(col) || pu.countUpgrades() >= PlayerUnit.getMaxUpgrades() || pu.getUpgradePrice() > team.getCredits())
            return false;
        else
            return true;
    }

    /**
     * Item choosing is worth opening if the pool holds anything, or if the unit wears something
     * that could be removed.
     */
    private boolean hasAnyItem() {
        if (team.getItems().size() > 0)
            return true;

        PlayerUnit unit = team.getUnit(row);
        for (int i = 0; i < unit.getEquipment().size(); ++i)
            if (unit.getEquipment().get(i) != null)
                return true;

        return false;
    }

    /**
     * fireHeld and confirmHeld come from the caller; the other keys are compared with this screen's
     * own last-frame flags, so each move fires once per press.
     */
    public final void update(int dt, boolean fireHeld, boolean confirmHeld) {
        SpriteSheet ss = AssetManager.getInstance().selectionSprites;
        animTime += dt;
        spinTime += dt;

        PlayerUnit pu;

        boolean fire = GameScreen.isKeyDown(64);
        boolean back = GameScreen.isKeyDown(128);
        boolean colLeft = GameScreen.isKeyDown(1);
        boolean colRight = GameScreen.isKeyDown(2);
        boolean rowUp = GameScreen.isKeyDown(4);
        boolean rowDown = GameScreen.isKeyDown(8);
        boolean confirm = GameScreen.isKeyDown(16);
        // pu is taken before any row change, so column moves and colEnd in the same update use the
        // unit selected at the start.
        pu = team.getUnit(row);

        // states: 0 intro scroll, 1 browsing, 2 confirm upgrade, 3 choosing item, 4 confirm exit, 5 outro scroll
        switch (state) {
            case 0:
                scrollTime += dt;
                if (scrollTime / 100 >= ss.frames[29].length) {
                    scrollTime = ss.frames[29].length * 100 - 1;
                    state = 1;
                }
                break;
            case 1:
                if (rowDown && !wasRowDown) {
                    int newRow = row;
                    // Skips units the controller reports unavailable, wrapping 6 to 0. At least
                    // one unit must be available or this loop does not end.
                    do {
                        ++newRow;
                        if (newRow >= 7)
                            newRow = 0;
                    } while (!controller.isUnitAvailable(newRow));
                    row = newRow;
                    // A unit without a brain has no weapon stat columns 3 to 7, so a cursor there
                    // falls back to column 2.
                    if (team.getUnit(row).getBrain() == null && col >= 3 && col < 8)
                        col = 2;
                }
                if (rowUp && !wasRowUp) {
                    int newRow = row;
                    do {
                        --newRow;
                        if (newRow < 0)
                            newRow = 6;
                    } while (!controller.isUnitAvailable(newRow));
                    row = newRow;
                    if (team.getUnit(row).getBrain() == null && col >= 3 && col < 8)
                        col = 2;
                }
                // Take a brainless unit with two slots: right from 2 jumps to 8, right from 9
                // reaches 10 and wraps to 0, and left from 8 reaches 7 and drops to 2.
                int colEnd = 8 + pu.getEquipmentSize();
                if (colRight && !wasColRight) {
                    ++col;
                    if (pu.getBrain() == null && col >= 3 && col < 8)
                        col = 8;
                    if (col >= colEnd)
                        col = 0;
                }
                if (colLeft && !wasColLeft) {
                    --col;
                    if (pu.getBrain() == null && col >= 3 && col < 8)
                        col = 2;
                    if (col < 0)
                        col = colEnd - 1;
                }
                // Confirm opens item choosing on slot columns or the upgrade prompt on stat
                // columns, but only when hasAnyItem or canBuyItem allows it. Fire is checked after
                // this, so it wins in the same update.
                if (confirm && !confirmHeld) {
                    if (col >= 8) {
                        if (hasAnyItem()) {
                            state = 3;
                            swapOffset = 0;
                        }
                    } else {
                        if (canBuyItem()) {
                            state = 2;
                        }
                    }
                }
                if (fire && !fireHeld)
                    state = 4;
                break;
            case 3:
                // Java % keeps the dividend's sign, so the count stays within plus or minus the
                // pool size. With 3 items, four down presses bring it back to 0: one step per
                // position, including empty.
                if (rowUp && !wasRowUp) {
                    --swapOffset;
                    swapOffset %= (team.getItems().size() + 1);
                    nextItem();
                }
                if (rowDown && !wasRowDown) {
                    ++swapOffset;
                    swapOffset %= (team.getItems().size() + 1);
                    previousItem();
                }
                // Back replays the net steps in the opposite direction, then returns to browsing.
                // Confirm keeps the new choice.
                if (back && !wasBack) {
                    if (swapOffset > 0) {
                        for (int i = 0; i < swapOffset; ++i)
                            nextItem();
                        swapOffset = 0;
                    } else {
                        for (int i = 0; i < -swapOffset; ++i)
                            previousItem();
                        swapOffset = 0;
                    }

                    state = 1;
                }
                if (confirm && !confirmHeld) {
                    state = 1;
                    GameScreen.playSound(6, false);
                }
                break;
            case 2:
                if (fire && !fireHeld) {
                    // The upgrade's price is paid from the team's gold.
                    controller.spendCredits(pu.getUpgradePrice(), false);
                    pu.applyUpgrade(col);
                    state = 1;
                } else if (back && !wasBack) {
                    state = 1;
                }
                break;
            case 4:
                // Takes every item worn in an active slot out of the team's list, reversing the
                // appends made in resetSlots.
                if (fire && !fireHeld) {
                    Item item;
                    for (int i = 0; i < 7; ++i) {
                        pu = team.getUnit(i);
                        for (int slot = 0; slot < team.getActiveEquipment().size(); ++slot) {
                            item = pu.getEquipment().get(slot);
                            if (item != null)
                                team.getItems().remove(item);
                        }
                    }

                    // The outro only plays when animation 29 has more than one frame; it runs the
                    // clock back from the last frame.
                    if (ss.frames[29].length > 1) {
                        state = 5;
                    } else
                        controller.advance();
                } else if (back && !wasBack)
                    state = 1;
                break;
            case 5:
                // Plays animation 29 backward, then calls advance once the clock reaches 0.
                scrollTime -= dt;
                if (scrollTime <= 0) {
                    controller.advance();
                }
                break;
        }

        wasBack = back;
        wasColLeft = colLeft;
        wasColRight = colRight;
        wasRowUp = rowUp;
        wasRowDown = rowDown;
    }

    /**
     * Draws stat 0 to 7 as a centered number at sheet entry 34 + index, with optional highlight
     * and upgrade marker. When entry 58 is empty, the numbers instead go beside entry 29. Indices
     * 0 to 3 go after its widest part, and 4 to 7 after its full width. Each is shifted by half
     * the width of the 999 box so the text clears the edge.
     */
    private void drawSlot(Graphics g, int index, int stat, boolean highlight, int y) {
        SpriteSheet ss = AssetManager.getInstance().selectionSprites;
        PlayerUnit pu = team.getUnit(row);

        int x = GameScreen.getScreenWidth() / 2;
        int partX = x + ss.getMinX(34 + index, 0);
        y += ss.getMinY(34 + index, 0);

        if (ss.frames[58].length == 0) {
            int w = (GameController.getStrings().stringWidth(maxNumberText) + 4);
            if (index < 8) {
                if (index < 4)
                    partX = x + ss.getMinX(29, 0) + ss.getMaxPartWidth(29, 0) + w / 2;
                else
                    partX = x + ss.getMinX(29, 0) + ss.getFrameWidth(29, 0) + w / 2;
            }
        }

        // Highlight art is offset by the difference between entries 61 and 34 so it lines up with
        // this stat. The fallback is a 2-pixel red border around a black fill, sized to 999 and
        // the font height, each plus 4.
        if (highlight) {
            if (ss.frames[58].length > 0) {
                ss.drawFrameClipped(g, 58, 0, partX + ss.getMinX(61, 0) - ss.getMinX(34, 0), y + ss.getMinY(61, 0) - ss.getMinY(34, 0), 0);
            } else {
                g.setColor(0xFF0000);
                int h = (GameController.getStrings().getFont().getHeight() + 4);
                int w = (GameController.getStrings().stringWidth(maxNumberText) + 4);
                g.fillRect(partX - w / 2, y - 3, w, h);
                g.setColor(0x000000);
                g.fillRect(partX - w / 2 + 2, y - 1, w - 4, h - 4);
            }
        }
        GameController.getStrings().drawText(g, Integer.toString(stat).toCharArray(), partX, y, Graphics.HCENTER | Graphics.TOP);

        // The upgrade marker uses the same relative placement, from entries 60 and 34.
        if (pu.isUpgraded(index))
            ss.drawFrameClipped(g, 59, 0, partX + ss.getMinX(60, 0) - ss.getMinX(34, 0), y + ss.getMinY(60, 0) - ss.getMinY(34, 0), 0);
    }

    /**
     * Draws the background and frame scrollTime / 100 of animation 29 in every state. Browsing and
     * item choosing add the unit panel, stats, credits and equipment. States 2 and 4 add a message
     * frame with text.
     */
    public final void draw(Graphics g) {
        SpriteSheet ss = AssetManager.getInstance().selectionSprites;

        int x = GameScreen.getScreenWidth() / 2;
        int y = GameScreen.getScreenHeight() / 2;

        ss.drawFrameClipped(g, 0, 0, GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 0);

        // Fallback layout, used when entry 0 is empty: flat color plus outlines around the unit
        // panel and the stat area. The outlines are drawn only on screens taller than 132. Screens
        // narrower than 133 start the panel at x = 2.
        if (ss.frames[0].length == 0) {
            g.setColor(0x1C3B21);
            g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

            int px = x + ss.getMinX(22, 0) - 2;
            int py = y + ss.getMinY(22, 0) - 2;
            int pw = GameScreen.getScreenWidth() - px * 2 - 1;
            int ph = ss.getFrameHeight(22, 0) + 3;

            if (GameScreen.getScreenWidth() < 133) {
                px = 2;
                pw = GameScreen.getScreenWidth() - 5;
            }

            g.setColor(0);

            if (GameScreen.getScreenHeight() > 132)
                g.drawRect(px, py, pw, ph);

            py = y + ss.getMinY(29, 0);
            ph = ss.getFrameHeight(29, 0);

            if (GameScreen.getScreenHeight() > 132) {
                if (GameScreen.getScreenWidth() >= 240) {
                    g.drawRect(px, py - 5, pw, ph + 11);
                } else {
                    g.drawRect(px, py - 3, pw, ph + 5);
                }
            }
            ss.drawFrameClipped(g, 29, scrollTime / 100, x, y, 0);

            // Outlines two equipment cells, each spanning from entry 63 + i to entry 65 + i. X
            // values of 10 and 30 give width 20 centered at x + 20. The box then starts at x + 10,
            // and drawing it 19 wide covers exactly 20 pixels.
            for (int i = 0; i < 2; ++i) {
                int l = ss.getMinX(65 + i, 0);
                int t = ss.getMinY(65 + i, 0);
                int r = ss.getMinX(63 + i, 0);
                int b = ss.getMinY(63 + i, 0);
                int w = l - r;
                int h = t - b;
                l = (l + r) / 2 + x;
                t = (t + b) / 2 + y;
                g.drawRect(l - w / 2, t - h / 2, w - 1, h - 1);
            }
        } else {
            ss.drawFrameClipped(g, 29, scrollTime / 100, x, y, 0);
        }

        PlayerUnit pu;
        if (state == 1 || state == 3) {
            pu = team.getUnit(row);

            // On narrow screens the portrait is placed so its left edge sits at x = 4.
            if (GameScreen.getScreenWidth() < 133) {
                ss.drawFrameClipped(g, 22 + row, 0, 4 - ss.getMinX(22 + row, 0), GameScreen.getScreenHeight() / 2, 0);
            } else {
                ss.drawFrameClipped(g, 22 + row, 0, x, GameScreen.getScreenHeight() / 2, 0);
            }

            x = GameScreen.getScreenWidth() / 2;
            y = GameScreen.getScreenHeight() / 2;

            y += ss.getMinY(30, 0);
            GameController.getStrings().drawText(g, 57, x, y, Graphics.HCENTER);
            int tx = GameScreen.getScreenWidth() / 2 + ss.getMinX(32, 0);
            int ty = GameScreen.getScreenHeight() / 2 + ss.getMinY(32, 0);
            // arrows pulse back and forth once per second
            int phase = (spinTime % 1000);
            // Triangle wave: phase rises 0 to 500 and falls back, e.g. a time of 700 gives 300. The
            // arrows move outward by up to one arrow width.
            if (phase > 500)
                phase = 1000 - phase;
            int arrowGap = phase * ss.getFrameWidth(47, 0) / 500;

            // Centers the name between the portrait's right edge and the matching right margin,
            // which works out to (screen width + portrait width) / 2; 176 and 40 give 108. The
            // arrows sit just outside the name and move out by arrowGap.
            if (ss.frames[0].length == 0) {
                x = GameScreen.getScreenWidth() / 2 + ss.getMinX(22, 0);
                if (GameScreen.getScreenWidth() < 133)
                    x = 4;
                x += ((GameScreen.getScreenWidth() - x * 2) - ss.getFrameWidth(22 + row, 0)) / 2;
                x += ss.getFrameWidth(22 + row, 0);

                GameController.getStrings().drawText(g, 28 + row, x, ty, Graphics.HCENTER);
                int iconWidth = GameController.getStrings().getTextWidth(28 + row);
                ss.drawFrameClipped(g, 47, spinTime / 100, x - iconWidth / 2 - arrowGap - ss.getMinX(47, 0) - ss.getFrameWidth(47, 0), GameScreen.getScreenHeight() / 2, 0);
                ss.drawFrameClipped(g, 46, spinTime / 100, x + iconWidth / 2 + arrowGap - ss.getMinX(46, 0) + 1, GameScreen.getScreenHeight() / 2, 0);
            } else {
                GameController.getStrings().drawText(g, 28 + row, tx, ty, 0);
                ss.drawFrameClipped(g, 47, spinTime / 100, x - arrowGap, GameScreen.getScreenHeight() / 2, 0);
                ss.drawFrameClipped(g, 46, spinTime / 100, x + arrowGap, GameScreen.getScreenHeight() / 2, 0);
            }

            // In the fallback layout, the credits text starts 2 pixels right of the portrait;
            // otherwise it starts at entry 33. The price line appears only while upgrades remain.
            int px = 0;
            if (ss.frames[0].length == 0) {
                if (GameScreen.getScreenWidth() < 133)
                    px = 4 + ss.getFrameWidth(22 + row, 0) + 2;
                else
                    px = GameScreen.getScreenWidth() / 2 + ss.getMinX(22 + row, 0) + ss.getFrameWidth(22 + row, 0) + 2;
            } else {
                px = GameScreen.getScreenWidth() / 2 + ss.getMinX(33, 0);
            }
            int py = GameScreen.getScreenHeight() / 2 + ss.getMinY(33, 0);
            GameController.getStrings().drawText(g, new StringBuffer().append(GameController.getStrings().getText(58)).append(' ').append(team.getCredits()).toString().toCharArray(), px, py, 0);

            py += GameController.getStrings().getFont().getHeight();
            if (pu.countUpgrades() < PlayerUnit.getMaxUpgrades())
                GameController.getStrings().drawText(g, new StringBuffer().append(GameController.getStrings().getText(59)).append(' ').append(pu.getUpgradePrice()).toString().toCharArray(), px, py, 0);

            y = GameScreen.getScreenHeight() / 2;
            // Slots 0 to 7 match the col values and show scaled values; a fire delay of 500 shows
            // 10000 / 500 = 20. Weapon stats appear only for units with a brain, matching the
            // columns update skips.
            drawSlot(g, 0, team.getUnit(row).getMaxHealth() / 10, col == 0, y);
            drawSlot(g, 1, team.getUnit(row).getArmor(), col == 1, y);
            drawSlot(g, 2, team.getUnit(row).getWalkSpeed() / 100, col == 2, y);
            if (team.getUnit(row).getBrain() != null) {
                drawSlot(g, 3, 10000 / team.getUnit(row).getBrain().getFireDelay(), col == 3, y);
                drawSlot(g, 4, team.getUnit(row).getBrain().getDamage() / 10, col == 4, y);
                drawSlot(g, 5, team.getUnit(row).getBrain().getRange() / 100, col == 5, y);
                drawSlot(g, 6, team.getUnit(row).getBrain().getReloadTime() / 100, col == 6, y);
                drawSlot(g, 7, team.getUnit(row).getBrain().getCapacity(), col == 7, y);
            }

            for (int i = 0; i < pu.getEquipmentSize(); ++i) {
                Item item = pu.getEquipmentAt(i);

                x = GameScreen.getScreenWidth() / 2;
                int partX = x + ss.getMinX(63 + i, 0);
                y = GameScreen.getScreenHeight() / 2 + ss.getMinY(63 + i, 0);
                // The first cell's entries 63 and 65 give the cell size used for every slot.
                int cellW = ss.getMinX(65, 0) - ss.getMinX(63, 0);
                int cellH = ss.getMinY(65, 0) - ss.getMinY(63, 0);

                if (col == 8 + i) {
                    if (ss.frames[62].length > 0) {
                        ss.drawFrameClipped(g, 62, 0, partX, y, 0);
                    } else {
                        int cx = ss.getFrameOffsetX(65 + i, 0) + ss.getFirstPartX(65 + i, 0, 0) + ss.getFrameOffsetX(63 + i, 0) + ss.getFirstPartX(63 + i, 0, 0);
                        cx = cx / 2 + GameScreen.getScreenWidth() / 2;
                        int cy = GameScreen.getScreenHeight() / 2 + (ss.getMinY(65 + i, 0) + ss.getMinY(63 + i, 0)) / 2;
                        g.setColor(0xFF0000);
                        g.fillRect(cx - cellW / 2, cy - cellH / 2, cellW, cellH);
                        g.setColor(0x000000);
                        g.fillRect(cx - cellW / 2 + 2, cy - cellH / 2 + 2, cellW - 4, cellH - 4);
                    }
                }
                // Halved so the icon lands on the cell center. Empty slots use frame 20 and items
                // use 10 + id, advancing one animation frame per 200 of animTime.
                cellW /= 2;
                cellH /= 2;
                int frame = 20;
                if (item != null)
                    frame = 10 + item.getId();
                itemSprites.drawFrameClipped(g, frame, animTime / 200, partX + cellW, y + cellH, 0);
            }

            // While choosing, this slot's arrow pair pulses around the screen center with the same
            // arrowGap.
            if (state == 3) {
                int slot = col - 8;
                ss.drawFrameClipped(g, 73 + (slot << 1), spinTime / 100, GameScreen.getScreenWidth() / 2 - arrowGap, GameScreen.getScreenHeight() / 2, 0);
                ss.drawFrameClipped(g, 74 + (slot << 1), spinTime / 100, GameScreen.getScreenWidth() / 2 + arrowGap, GameScreen.getScreenHeight() / 2, 0);

                GameController.paintBackground(g, -1, 7, 1);
            } else {
                // The middle argument is 7 only when confirm would act in browsing, using the same
                // checks as update.
                if (col < 8 && canBuyItem()) {
                    GameController.paintBackground(g, 0, 7, 0xFFFFFFFF);
                } else if (col >= 8 && hasAnyItem()) {
                    GameController.paintBackground(g, 0, 7, 0xFFFFFFFF);
                } else {
                    GameController.paintBackground(g, 0, 0xFFFFFFFF, 0xFFFFFFFF);
                }
            }
        } else if (state == 2) {
            x = GameScreen.getScreenWidth() / 2;
            y = GameScreen.getScreenHeight() / 2;

            // Both prompts use a frame 90% of the screen wide and as tall as the exit menu box
            // from the constructor.
            MessageBox.drawFrame(g, GameScreen.getScreenWidth() * 9 / 10, menu.getHeight());

            GameController.getStrings().drawText(g, GameController.getStrings().getText(115), x, y, Graphics.HCENTER | Graphics.VCENTER);

            GameController.paintBackground(g, 0, 0xFFFFFFFF, 1);
        } else if (state == 4) {
            MessageBox.drawFrame(g, GameScreen.getScreenWidth() * 9 / 10, menu.getHeight());

            menu.paint(g, 0, 0);

            GameController.paintBackground(g, 0, 0xFFFFFFFF, 1);
        }
    }
}
