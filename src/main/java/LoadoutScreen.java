/*
 * Lets the player pick a unit type for each used slot and then confirm the loadout, drawing
 * selection sprites around screen center. update drives a four-state machine: 0 plays selection
 * sprite sequence 1 forward, 1 handles slot and type choice, 2 shows a confirmation panel, and 3
 * runs the timer back down before calling owner.advance(). On confirm, the choices are written
 * into units through setEnabled and switchActive. paint reads the same state, timer, slotChoices
 * and selectedIndex; when frame set 0 is empty, it uses a fallback layout with drawn outlines, and
 * the intro is skipped. fillSlots seeds slotChoices and the info text; until it runs, every slot
 * holds type 0.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadoutScreen {
    /**
     * 0 intro animation running, 1 choosing, 2 confirmation panel shown, 3 animation running
     * backwards before owner.advance().
     */
    private int state;
    /**
     * Animation position at 100 per frame of sprite sequence 1, so timer/100 is the frame drawn;
     * it is clamped to the last frame index times 100 plus 99.
     */
    private int timer;
    /**
     * Total time passed to update, never reset; paint derives the arrow pulse and the frame of the
     * animated markers from it.
     */
    private int elapsed;
    private GameController owner;
    private Controller units;
    private TextBlock infoPanel;
    /**
     * Key states from the previous update, so back and the arrow keys act once per press instead
     * of every update while held.
     */
    private boolean prevBackKey;
    private boolean prevUpKey;
    private boolean prevDownKey;
    private boolean prevLeftKey;
    private boolean prevRightKey;
    /**
     * Slot being edited, kept in 0..getNextUnitLimit()-1 by the up/down wrap.
     */
    private int selectedIndex;
    /**
     * Unit type per slot, each 0..6; only the first getNextUnitLimit() entries are used.
     */
    private int[] slotChoices = new int[7];
    private TextBlock titlePanel;
    /**
     * -1 scrolls the info text down and 1 scrolls it up; refreshPanel resets it to -1.
     */
    private int scrollDirection = -1;
    /**
     * True when the info text is taller than its panel, as computed by refreshPanel.
     */
    private boolean overflow;
    private static int scrollPauseTimer;

    public LoadoutScreen(GameController owner, Controller units) {
        this.owner = owner;
        SpriteSheet selectionSprites = AssetManager.getInstance().selectionSprites;
        this.units = units;
        // A non-empty frame set 0 starts with the intro animation; otherwise the timer is put on
        // the last frame of sequence 1 (8 frames give 799) and choosing starts at once.
        if (selectionSprites.frames[0].length > 0) {
            this.state = 0;
        } else {
            this.timer = (selectionSprites.frames[1].length * 100) - 1;
            this.state = 1;
        }
        this.infoPanel = new TextBlock();
        this.infoPanel.init(GameController.getStrings(), false, false);
        int halfWidth = GameScreen.getScreenWidth() / 2;
        int halfHeight = GameScreen.getScreenHeight() / 2;
        // The info panel spans from the minimum x and y of sprite part 5 to those of part 6, both
        // offset from screen center, so its size is their difference.
        int screenX = halfWidth + selectionSprites.getMinX(5, 0);
        int screenY = halfHeight + selectionSprites.getMinY(5, 0);
        int screenX2 = halfWidth + selectionSprites.getMinX(6, 0);
        int screenY2 = halfHeight + selectionSprites.getMinY(6, 0);
        this.infoPanel.setX(screenX);
        this.infoPanel.setY(screenY);
        this.infoPanel.setWidth(screenX2 - screenX);
        this.infoPanel.setHeight(screenY2 - screenY);
        if (selectionSprites.frames[0].length == 0) {
            this.infoPanel.setLineGap(3);
        }
        int centerX = GameScreen.getScreenWidth() / 2;
        int centerY = GameScreen.getScreenHeight() / 2;
        // The title panel starts at 70% of the screen width and half its height, centered; on a
        // 240x320 screen that is 168x160 at (36, 80).
        int panelWidth = (GameScreen.getScreenWidth() * 7) / 10;
        int panelHeight = GameScreen.getScreenHeight() / 2;
        this.titlePanel = new TextBlock();
        this.titlePanel.init(GameController.getStrings(), false, false);
        this.titlePanel.setX(centerX - (panelWidth / 2));
        this.titlePanel.setY(centerY - (panelHeight / 2));
        this.titlePanel.setWidth(panelWidth);
        this.titlePanel.setHeight(panelHeight);
        this.titlePanel.setLineGap(3);
        this.titlePanel.setText(GameController.getStrings().getText(43));
        // If the wrapped title text plus the MessageBox panel height and a 4 pixel margin is
        // taller, the panel grows and is re-centered vertically below.
        int minHeight = this.titlePanel.getContentHeight() + MessageBox.getPanelHeight() + 4;
        if (panelHeight < minHeight) {
            panelHeight = minHeight;
            this.titlePanel.setHeight(panelHeight);
        }
        this.titlePanel.setY(centerY - (panelHeight / 2));
        this.titlePanel.layout();
    }

    /**
     * Fills the first getNextUnitLimit() slots, which must be no more than 7. With topUp, enabled
     * types come first in type order, then unlocked types not yet enabled; otherwise unlocked
     * types are taken in order. Enough suitable unlocked types must exist to fill every slot.
     */
    public final void fillSlots(boolean topUp) {
        if (topUp) {
            int index = 0;
            for (int i = 0; i < 7; i++) {
                if (this.units.isEnabled(i)) {
                    this.slotChoices[index] = i;
                    index++;
                }
            }
            // fill the remaining slots with unlocked types that are not yet enabled
            int id = 0;
            for (; index < this.owner.getNextUnitLimit(); index++) {
                // The empty loop skips ids that are already enabled or not available; id then
                // moves past the chosen type so no type is used twice. With limit 3 and types 1
                // and 4 enabled, slots become 1, 4, then the lowest available type not enabled.
                for (; this.units.isEnabled(id) || !this.owner.isUnitAvailableNext(id); id++) {
                }
                this.slotChoices[index] = id;
                id++;
            }
        } else {
            // Without topUp the cursor goes back to the first slot; with topUp it stays where it
            // was.
            this.selectedIndex = 0;
            int id = 0;
            for (int index = 0; index < this.owner.getNextUnitLimit(); index++) {
                for (; !this.owner.isUnitAvailableNext(id); id++) {
                }
                this.slotChoices[index] = id;
                id++;
            }
        }
        // The info text for a type is string 116 plus the type number, shown for the slot under
        // the cursor.
        this.infoPanel.setText(GameController.getStrings().getText(116 + this.slotChoices[this.selectedIndex]));
        refreshPanel();
    }

    /**
     * Counts how many used slots hold unitType; a type in the slot being edited counts itself
     * once.
     */
    private int countSlot(int unitType) {
        int result = 0;
        for (int i = 0; i < this.owner.getNextUnitLimit(); i++) {
            if (this.slotChoices[i] == unitType) {
                result++;
            }
        }
        return result;
    }

    public final void update(int dt, boolean fireHeld, boolean confirmHeld) {
        SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
        this.elapsed += dt;
        // Fire and confirm are edge-checked against the held flags passed in by the caller; the
        // other keys are checked against the prev fields saved at the end of this method.
        boolean fire = GameScreen.isKeyDown(64);
        boolean back = GameScreen.isKeyDown(128);
        boolean up = GameScreen.isKeyDown(1);
        boolean down = GameScreen.isKeyDown(2);
        boolean left = GameScreen.isKeyDown(4);
        boolean right = GameScreen.isKeyDown(8);
        boolean confirm = GameScreen.isKeyDown(16);
        if (this.state == 0) {
            this.timer += dt;
            // With 8 frames, the timer leaves the intro once it reaches 800 and is clamped back to
            // 799 so the last frame stays shown.
            if (this.timer / 100 >= sprites.frames[1].length) {
                this.timer = (sprites.frames[1].length * 100) - 1;
                this.state = 1;
            }
        } else if (this.state == 1) {
            if (right && !this.prevRightKey) {
                // cycle to the next unlocked type not used by another slot
                do {
                    this.slotChoices[this.selectedIndex]++;
                    if (this.slotChoices[this.selectedIndex] >= 7) {
                        this.slotChoices[this.selectedIndex] = 0;
                    }
                } while (!this.owner.isUnitAvailableNext(this.slotChoices[this.selectedIndex]) || countSlot(this.slotChoices[this.selectedIndex]) > 1);
                this.infoPanel.setText(GameController.getStrings().getText(116 + this.slotChoices[this.selectedIndex]));
                refreshPanel();
            }
            if (left && !this.prevLeftKey) {
                // Same search stepping backwards, wrapping 0 to 6.
                do {
                    this.slotChoices[this.selectedIndex]--;
                    if (this.slotChoices[this.selectedIndex] < 0) {
                        this.slotChoices[this.selectedIndex] = 6;
                    }
                } while (!this.owner.isUnitAvailableNext(this.slotChoices[this.selectedIndex]) || countSlot(this.slotChoices[this.selectedIndex]) > 1);
                this.infoPanel.setText(GameController.getStrings().getText(116 + this.slotChoices[this.selectedIndex]));
                refreshPanel();
            }
            if (down && !this.prevDownKey) {
                // Moving between slots wraps within the used slots and reloads the info text, and
                // refreshPanel restarts scrolling from the top.
                this.selectedIndex++;
                if (this.selectedIndex >= this.owner.getNextUnitLimit()) {
                    this.selectedIndex = 0;
                }
                this.infoPanel.setText(GameController.getStrings().getText(116 + this.slotChoices[this.selectedIndex]));
                refreshPanel();
            }
            if (up && !this.prevUpKey) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.owner.getNextUnitLimit() - 1;
                }
                this.infoPanel.setText(GameController.getStrings().getText(116 + this.slotChoices[this.selectedIndex]));
                refreshPanel();
            }
            if ((fire && !fireHeld) || (confirm && !confirmHeld)) {
                // Confirming enables exactly the types present in the used slots and disables the
                // rest, then makes the first slot's type active.
                for (int i = 0; i < 7; i++) {
                    this.units.setEnabled(i, countSlot(i) > 0);
                }
                this.units.switchActive(this.slotChoices[0], false);
                this.state = 2;
            }
            // scroll overflowing text back and forth, pausing at each end
            if (this.overflow) {
                // scrollDirection -1 scrolls down, 1 scrolls up; at each end the panel pauses for
                // 3000 time units before turning.
                if (this.scrollDirection == 1) {
                    if (!this.infoPanel.canScrollUp()) {
                        // scrollPauseTimer is static, so every instance of this screen shares one pause
                        // timer.
                        scrollPauseTimer += dt;
                        if (scrollPauseTimer >= 3000) {
                            // Clearing the shared pause timer here gives the opposite end a fresh
                            // 3000 pause.
                            scrollPauseTimer = 0;
                            this.scrollDirection = -1;
                        }
                    } else {
                        this.infoPanel.scrollUp(10, dt);
                    }
                } else if (!this.infoPanel.canScrollDown()) {
                    scrollPauseTimer += dt;
                    if (scrollPauseTimer >= 3000) {
                        scrollPauseTimer = 0;
                        this.scrollDirection = 1;
                    }
                } else {
                    this.infoPanel.scrollDown(10, dt);
                }
            }
        } else if (this.state == 2) {
            // In confirmation, fire starts the reverse animation when sequence 1 has more than one
            // frame, or advances the owner at once; back returns to choosing with the slots kept.
            // The confirm key is not read in this state.
            if (fire && !fireHeld) {
                if (sprites.frames[1].length > 1) {
                    this.state = 3;
                } else {
                    this.owner.advance();
                }
            } else if (back && !this.prevBackKey) {
                this.state = 1;
            }
        } else if (this.state == 3) {
            // The timer runs from the last frame down to zero, so paint shows sequence 1 in
            // reverse before control passes to owner.advance().
            this.timer -= dt;
            if (this.timer <= 0) {
                this.owner.advance();
            }
        }
        // Saved in every state, so a key held across a state change does not act again in the new
        // state.
        this.prevBackKey = back;
        this.prevUpKey = up;
        this.prevDownKey = down;
        this.prevLeftKey = left;
        this.prevRightKey = right;
    }

    private void refreshPanel() {
        // Called after each change of the info text; scrolling only runs when this comparison
        // finds the text taller than the panel.
        this.overflow = this.infoPanel.getContentHeight() > this.infoPanel.getHeight();
        // Offset 0 and direction -1 show new text from its top and scroll it downward first; the
        // static pause timer is left as it is.
        this.infoPanel.scrollOffset = 0;
        this.scrollDirection = -1;
    }

    private static void drawNumber(Graphics g, int spriteIndex, int value, int anchor) {
        SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
        int x = (GameScreen.getScreenWidth() / 2) + sprites.getFirstPartX(spriteIndex, 0, 0) + sprites.getFrameOffsetX(spriteIndex, 0);
        int y = (GameScreen.getScreenHeight() / 2) + sprites.getFirstPartY(spriteIndex, 0, 0) + sprites.getFrameOffsetY(spriteIndex, 0);
        GameController.getStrings().drawText(g, Integer.toString(value).toCharArray(), x, y, 17);
    }

    public final void paint(Graphics g) {
        int arrowY;
        int tagY;
        SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
        int centerX = GameScreen.getScreenWidth() / 2;
        int centerY = GameScreen.getScreenHeight() / 2;
        // Frame 0 of set 0 is the backdrop at center; when set 0 is empty, a solid fill covers the
        // screen instead.
        sprites.drawFrameClipped(g, 0, 0, GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 0);
        if (sprites.frames[0].length == 0) {
            g.setColor(1850145);
            g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        }
        // The drawn frame of sequence 1 follows timer, so states 0 and 3 animate and states 1 and
        // 2 hold the last frame.
        sprites.drawFrameClipped(g, 1, this.timer / 100, centerX, centerY, 0);
        if (sprites.frames[0].length == 0) {
            // The fallback layout outlines the portrait area of part 15, the info panel, and the
            // slot and type labels, each a few pixels outside.
            int boxX = centerX + sprites.getFirstPartX(15, 0, 0) + sprites.getFrameOffsetX(15, 0) + (-4);
            int boxY = centerY + sprites.getFirstPartY(15, 0, 0) + sprites.getFrameOffsetY(15, 0) + (-4);
            // The width mirrors the left margin on the right: a 240 wide screen with boxX 20 gives
            // 200.
            int width = GameScreen.getScreenWidth() - (boxX * 2);
            int height = sprites.getFrameHeight(15, 0) + 7;
            g.setColor(0);
            g.drawRect(boxX, boxY, width, height);
            // Narrower screens use a tighter margin around the info panel.
            if (GameScreen.getScreenWidth() >= 240) {
                g.drawRect(boxX, this.infoPanel.getY() - 4, width, this.infoPanel.getHeight() + 7);
            } else {
                g.drawRect(boxX, this.infoPanel.getY() - 2, width, this.infoPanel.getHeight() + 3);
            }
            g.drawRect(boxX, centerY + sprites.getFirstPartY(2, 0, 0) + sprites.getFrameOffsetY(2, 0) + (-3) + (-1), width, GameController.getStrings().getFont().getHeight() + 5);
            g.drawRect(boxX, centerY + sprites.getFirstPartY(3, 0, 0) + sprites.getFrameOffsetY(3, 0) + (-3) + (-1), width, GameController.getStrings().getFont().getHeight() + 5);
        }
        if (this.state == 1) {
            if (sprites.frames[0].length == 0) {
                int choice = this.slotChoices[this.selectedIndex];
                int slotLabelY = centerY + sprites.getFirstPartY(2, 0, 0) + sprites.getFrameOffsetY(2, 0);
                // The slot number is shown one-based after string 41, so selectedIndex 0 reads as
                // 1.
                GameController.getStrings().drawText(g, (new StringBuffer().append(new String(GameController.getStrings().getText(41))).append(" ").append(this.selectedIndex + 1).toString()).toCharArray(), centerX, slotLabelY, 1);
                int typeLabelY = centerY + sprites.getFirstPartY(3, 0, 0) + sprites.getFrameOffsetY(3, 0);
                // The type name is string 28 plus the type number.
                GameController.getStrings().drawText(g, choice + 28, centerX, typeLabelY, 1);
            }
            if (sprites.frames[0].length > 0) {
                int slotLabelX = centerX + sprites.getFirstPartX(2, 0, 0) + sprites.getFrameOffsetX(2, 0);
                int slotLabelY = centerY + sprites.getFirstPartY(2, 0, 0) + sprites.getFrameOffsetY(2, 0);
                GameController.getStrings().drawText(g, (new StringBuffer().append(new String(GameController.getStrings().getText(41))).append(" ").append(this.selectedIndex + 1).toString()).toCharArray(), slotLabelX, slotLabelY, 0);
            }
            int unitType = this.slotChoices[this.selectedIndex];
            if (sprites.frames[0].length > 0) {
                int typeLabelX = centerX + sprites.getFirstPartX(3, 0, 0) + sprites.getFrameOffsetX(3, 0);
                int typeLabelY = centerY + sprites.getFirstPartY(3, 0, 0) + sprites.getFrameOffsetY(3, 0);
                GameController.getStrings().drawText(g, unitType + 28, typeLabelX, typeLabelY, 0);
            }
            // The portrait frame is 15 plus the type, so types 0..6 use frames 15..21.
            sprites.drawFrameClipped(g, unitType + 15, 0, centerX, centerY, 0);
            // Stats are scaled for display with integer division: health by 10, walk speed by 100.
            drawNumber(g, 7, this.units.getUnit(unitType).getMaxHealth() / 10, 0);
            drawNumber(g, 8, this.units.getUnit(unitType).getArmor(), 0);
            drawNumber(g, 9, this.units.getUnit(unitType).getWalkSpeed() / 100, 0);
            // Weapon stats are shown only for units with a brain; the rate is 10000 divided by the
            // fire delay, so a delay of 500 shows 20.
            if (this.units.getUnit(unitType).getBrain() != null) {
                drawNumber(g, 10, 10000 / this.units.getUnit(unitType).getBrain().getFireDelay(), 0);
                drawNumber(g, 11, this.units.getUnit(unitType).getBrain().getDamage() / 10, 0);
                drawNumber(g, 12, this.units.getUnit(unitType).getBrain().getRange() / 100, 0);
                drawNumber(g, 13, this.units.getUnit(unitType).getBrain().getReloadTime() / 100, 0);
                drawNumber(g, 14, this.units.getUnit(unitType).getBrain().getCapacity(), 0);
            }
            this.infoPanel.paint(g, 0, 0);
            // gap is a triangle wave over each 1000 of elapsed, rising 0 to 500 and falling back:
            // elapsed 1300 gives 300, 1800 gives 200. scaledGap maps it onto 0..the width of frame
            // 43.
            int gap = (this.elapsed % 1000) > 500 ? 1000 - (this.elapsed % 1000) : this.elapsed % 1000;
            int scaledGap = (gap * sprites.getFrameWidth(43, 0)) / 500;
            if (sprites.frames[0].length > 0) {
                arrowY = centerY;
            } else {
                arrowY = centerY;
            }
            if (sprites.frames[0].length == 0) {
                // The fallback places the arrows just outside the type name width plus 4, pushed
                // further out by scaledGap.
                int labelWidth = GameController.getStrings().getTextWidth(unitType + 28) + 4;
                sprites.drawFrameClipped(g, 43, this.elapsed / 100, (((GameScreen.getScreenWidth() / 2) - (labelWidth / 2)) - scaledGap) + (-sprites.getMinX(43, 0)) + (-sprites.getFrameWidth(43, 0)), arrowY, 0);
                sprites.drawFrameClipped(g, 42, this.elapsed / 100, ((GameScreen.getScreenWidth() / 2) + (labelWidth / 2) + scaledGap) + (-sprites.getMinX(42, 0)), arrowY, 0);
            } else {
                sprites.drawFrameClipped(g, 43, this.elapsed / 100, centerX + (-scaledGap), arrowY, 0);
                sprites.drawFrameClipped(g, 42, this.elapsed / 100, centerX + scaledGap, arrowY, 0);
            }
            // tagGap swings from minus half to plus half the arrow width, moving frames 44 and 45
            // vertically in opposite directions.
            int tagGap = ((gap - 250) * sprites.getFrameWidth(43, 0)) / 500;
            if (sprites.frames[0].length > 0) {
                tagY = centerY;
            } else {
                tagY = centerY;
            }
            sprites.drawFrameClipped(g, 44, this.elapsed / 100, centerX, tagY + (-tagGap), 0);
            sprites.drawFrameClipped(g, 45, this.elapsed / 100, centerX, tagY + tagGap, 0);
            GameController.paintBackground(g, 0, -1, -1);
            // Returning skips the confirmation drawing; states 0 and 3 draw only the backdrop, the
            // animation frame and any fallback outlines.
            return;
        }
        if (this.state == 2) {
            // Confirmation shows a message frame 90% of the screen wide and half its height, with
            // the title panel holding string 43.
            MessageBox.drawFrame(g, (GameScreen.getScreenWidth() * 9) / 10, GameScreen.getScreenHeight() / 2);
            this.titlePanel.paint(g, 0, 0);
            GameController.paintBackground(g, 0, -1, 1);
        }
    }
}
