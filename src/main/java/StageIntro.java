/*
 * Runs the level-start briefing as three phases, driven by update and drawn by paint. Phase 0
 * plays the intro animation (row 48 of the selection sprites) forward. Phase 1 shows step-by-step
 * text in one of two TextBlock bars, with an icon and pulsing scroll arrows. Phase 2 plays the
 * animation backward before calling scene.advance. The step list comes from LevelData.data[13] for
 * the level, and a level with no steps advances on the first update. Layout comes from marker
 * frames in the same sprite sheet, with a fallback layout and drawn frames when there is no
 * animation.
 */
import javax.microedition.lcdui.Graphics;

public final class StageIntro {
    private int phase = 0;
    private int timer;
    private int elapsed;
    private boolean skipWasHeld;
    private GameController scene;
    /**
     * Two text areas: each step names which one shows its line, and activeBar is the one currently
     * scrolled.
     */
    private TextBlock[] bars = new TextBlock[2];
    private int[] stepBars;
    private int[] stepIcons;
    private int[] stepLines;
    private int stepIndex;
    private int activeBar;

    public StageIntro(GameController scene, int level) {
        this.scene = scene;
        SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
        bars[0] = new TextBlock();
        bars[1] = new TextBlock();
        bars[0].init(GameController.getStrings(), false, false);
        bars[1].init(GameController.getStrings(), false, false);
        int centerX = GameScreen.getScreenWidth() / 2;
        int centerY = GameScreen.getScreenHeight() / 2;
        // With an intro animation, frames 49 to 52 mark the corners of the two text areas. The
        // width leaves room for the frame 71 scroll arrow, drawn just past the right edge.
        if (sprites.frames[48].length > 0) {
            int dialogLeft = sprites.getMinX(49, 0) + centerX;
            int dialogTop = sprites.getMinY(49, 0) + centerY;
            int dialogRight = sprites.getMinX(50, 0) + centerX;
            int dialogBottom = sprites.getMinY(50, 0) + centerY;
            bars[0].setX(dialogLeft);
            bars[0].setY(dialogTop);
            bars[0].setWidth(dialogRight - dialogLeft - sprites.getFrameWidth(71, 0));
            bars[0].setHeight(dialogBottom - dialogTop);
            dialogLeft = sprites.getMinX(51, 0) + centerX;
            dialogTop = sprites.getMinY(51, 0) + centerY;
            dialogRight = sprites.getMinX(52, 0) + centerX;
            dialogBottom = sprites.getMinY(52, 0) + centerY;
            bars[1].setX(dialogLeft);
            bars[1].setY(dialogTop);
            bars[1].setWidth(dialogRight - dialogLeft - sprites.getFrameWidth(71, 0));
            bars[1].setHeight(dialogBottom - dialogTop);
        } else {
            // Without an animation, frames 53 and 54 place the icon boxes and frame 55 gives their
            // size. Bar 0 sits right of the upper icon box and bar 1 left of the lower one, each
            // inset by padding.
            int dialogLeft = centerX + sprites.getMinX(53, 0);
            int dialogTop = centerY + sprites.getMinY(53, 0);
            int dialogRight = centerX + sprites.getMinX(54, 0);
            int dialogBottom = centerY + sprites.getMinY(54, 0);
            int boxWidth = sprites.getFrameWidth(55, 0);
            int boxHeight = sprites.getFrameHeight(55, 0);
            int textLeft = dialogLeft + boxWidth + sprites.getFrameWidth(71, 0) - 1;
            int textWidth = dialogRight - textLeft + boxWidth;
            int padding = GameController.getStrings().getFont().getHeight() / 2;
            if (GameScreen.getScreenWidth() == 240) {
                padding -= 2;
            }
            bars[0].setX(textLeft - 1 + padding);
            bars[0].setY(dialogTop - 1 + padding);
            bars[0].setWidth(textWidth + 1 - padding - sprites.getFrameWidth(71, 0));
            bars[0].setHeight(boxHeight + 1 - padding * 2);
            bars[1].setX(dialogLeft - 1 + padding);
            bars[1].setY(dialogBottom - 1 + padding);
            bars[1].setWidth(textWidth + 1 - padding - sprites.getFrameWidth(71, 0));
            bars[1].setHeight(boxHeight + 1 - padding * 2);
        }
        int[] introData;
        // Level numbers are 1-based. The row holds a step count followed by one (bar, icon, text
        // id) triple per step: with a count of 2, entries 1 to 3 are step 0 and entries 4 to 6 are
        // step 1. A count of 0 leaves stepBars null.
        if ((introData = LevelData.data[13][level - 1])[0] > 0) {
            stepBars = new int[introData[0]];
            stepIcons = new int[introData[0]];
            stepLines = new int[introData[0]];
            for (int i = 0; i < stepBars.length; i++) {
                stepBars[i] = introData[i * 3 + 1];
                stepIcons[i] = introData[i * 3 + 2];
                stepLines[i] = introData[i * 3 + 3];
            }
            bars[stepBars[0]].setText(GameController.getStrings().getText(stepLines[0]));
            activeBar = stepBars[0];
        }
    }

    public final void update(int delta, boolean confirmHeld, boolean fireHeld) {
        if (stepBars == null) {
            scene.advance();
            return;
        }
        if (phase == 0) {
            timer += delta;
            SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
            // With no animation frames, the intro is skipped at once and timer becomes -1.
            if (sprites.frames[48].length == 0) {
                timer = sprites.frames[48].length * 100 - 1;
                phase = 1;
            }
            int currentFrame = timer / 100;
            // Once past the last frame, timer is pinned to the last frame's final millisecond so
            // phase 2 counts down from it: 5 frames give 499, shown as frame 4.
            if (currentFrame >= sprites.frames[48].length) {
                timer = sprites.frames[48].length * 100 - 1;
                phase = 1;
            }
            return;
        }
        if (phase == 1) {
            boolean confirmPressed = GameScreen.isKeyDown(64);
            boolean skipPressed = GameScreen.isKeyDown(128);
            boolean moveUp = GameScreen.isKeyDown(1);
            boolean moveDown = GameScreen.isKeyDown(2);
            boolean firePressed = GameScreen.isKeyDown(16);
            elapsed += delta;
            // Skip acts only on the edge where it goes from released to pressed; skipWasHeld
            // carries the previous state. A skip needs more than one animation frame to play the
            // closing phase.
            if (skipPressed && !skipWasHeld) {
                SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
                if (sprites.frames[48].length > 1) {
                    phase = 2;
                    return;
                }
                scene.advance();
                return;
            }
            // Up and down scroll the active bar at five font lines per second.
            if (moveUp) {
                bars[activeBar].scrollUp(GameController.getStrings().getFont().getHeight() * 5, delta);
            } else if (moveDown) {
                bars[activeBar].scrollDown(GameController.getStrings().getFont().getHeight() * 5, delta);
            }
            // The confirmHeld and fireHeld arguments suppress advancing while a key is still held
            // from earlier.
            if ((confirmPressed && !confirmHeld) || (firePressed && !fireHeld)) {
                stepIndex++;
                // After the last step, the closing phase only runs when an intro animation exists,
                // which is a looser check than the skip.
                if (stepIndex >= stepBars.length) {
                    SpriteSheet sprites = AssetManager.getInstance().selectionSprites;
                    if (sprites.frames[48].length > 0) {
                        phase = 2;
                        return;
                    }
                    scene.advance();
                    return;
                }
                // The old bar is reset before the next step's line is loaded into its own bar,
                // which may be the same one.
                bars[activeBar].reset();
                bars[stepBars[stepIndex]].setText(GameController.getStrings().getText(stepLines[stepIndex]));
                activeBar = stepBars[stepIndex];
            }
            // Only reached while the phase stays 1, so the early returns above leave skipWasHeld
            // unchanged.
            skipWasHeld = skipPressed;
            return;
        }
        if (phase == 2) {
            // Counting down replays the intro frames in reverse as timer/100 falls to 0. advance
            // is called once timer reaches zero.
            timer -= delta;
            if (timer <= 0) {
                scene.advance();
            }
        }
    }

    public final void paint(Graphics g) {
        SpriteSheet sprites;
        (sprites = AssetManager.getInstance().selectionSprites).drawFrameClipped(g, 0, 0, GameScreen.getScreenWidth() / 2, GameScreen.getScreenHeight() / 2, 0);
        int centerX = GameScreen.getScreenWidth() / 2;
        int centerY = GameScreen.getScreenHeight() / 2;
        if (sprites.frames[48].length > 0) {
            sprites.drawFrameClipped(g, 48, timer / 100, centerX, centerY, 0);
        } else {
            // Without an animation, a solid fill takes its place. During phase 1, the two text
            // boxes and two icon boxes get black outlines matching the constructor's fallback
            // layout.
            g.setColor(1850145);
            g.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            if (phase == 1) {
                g.setColor(0);
                int dialogLeft = centerX + sprites.getMinX(53, 0);
                int dialogTop = centerY + sprites.getMinY(53, 0);
                int dialogRight = centerX + sprites.getMinX(54, 0);
                int dialogBottom = centerY + sprites.getMinY(54, 0);
                int boxWidth = sprites.getFrameWidth(55, 0);
                int boxHeight = sprites.getFrameHeight(55, 0);
                int textLeft = dialogLeft + boxWidth + sprites.getFrameWidth(71, 0) - 1;
                int textWidth = dialogRight - textLeft + boxWidth;
                g.drawRect(textLeft - 1, dialogTop - 1, textWidth + 1, boxHeight + 1);
                g.drawRect(dialogLeft - 1, dialogBottom - 1, textWidth + 1, boxHeight + 1);
                g.drawRect(dialogLeft - 1, dialogTop - 1, boxWidth + 1, boxHeight + 1);
                g.drawRect(dialogRight - 1, dialogBottom - 1, boxWidth + 1, boxHeight + 1);
            }
        }
        if (phase == 1) {
            // Phase 1 requires stepBars to be non-null and stepIndex within range, which update
            // guarantees.
            int iconX = centerX + sprites.getMinX(53 + stepBars[stepIndex], 0);
            int iconY = centerY + sprites.getMinY(53 + stepBars[stepIndex], 0);
            if (bars[0].getText() != null) {
                bars[0].paint(g, 0, 0);
            }
            if (bars[1].getText() != null) {
                bars[1].paint(g, 0, 0);
            }
            sprites.drawFrameClipped(g, 55 + stepIcons[stepIndex], 0, iconX, iconY, 0);
            int pulsePhase;
            // A triangle wave over one second, rising from 0 to 500 and back. Elapsed 750 gives
            // 250, so the arrows move by half of frame 71's height.
            if ((pulsePhase = elapsed % 1000) > 500) {
                pulsePhase = 1000 - pulsePhase;
            }
            int arrowOffset = pulsePhase * sprites.getFrameHeight(71, 0) / 500;
            for (int i = 0; i < 2; i++) {
                if (bars[i].getText() != null) {
                    if (bars[i].canScrollUp()) {
                        // The up arrow moves down from the bar's top, and the down arrow moves up
                        // from its bottom, by the same offset.
                        sprites.drawFrameClipped(g, 71, 0, bars[i].getX() + bars[i].getWidth() + 1, bars[i].getY() + arrowOffset, 1);
                    }
                    if (bars[i].canScrollDown()) {
                        sprites.drawFrameClipped(g, 72, 0, bars[i].getX() + bars[i].getWidth() + 1,
                                bars[i].getY() + bars[i].getHeight() - sprites.getFrameHeight(72, 0) - arrowOffset, 1);
                    }
                }
            }
            GameController.paintBackground(g, 0, -1, 6);
        }
    }
}
