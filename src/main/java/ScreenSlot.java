/*
 * A rectangular screen region is configured from absolute or screen-scaled margins, resolved by
 * layout into the absolute rectangle absX/absY/absWidth/absHeight, and painted in three layers.
 * paint fills the background with a sprite frame, tiled frames, the paused game view or a
 * two-color gradient. paintDecor draws a border from sheet frames or a plain rectangle, and
 * paintOverlay draws a per-row marker clipped to the region. All three paint methods read only the
 * abs fields, so layout has to run after configure or setBounds, or they use the previous or
 * initial zero rectangle. getRowHeight reads the sprite sheet and parent set through setTileSet
 * and setParent, and layout uses it to size the region by rows.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenSlot {
   private int left;
   private int top;
   private int width;
   private int height;
   private int insetLeft;
   private int insetRight;
   private int insetTop;
   private int insetBottom;
   /**
    * Graphics anchor bits combined by configure from a horizontal and a vertical code; read only
    * through getAlign.
    */
   private int align;
   // -2: height of sheet frame 12, -1: height of the parent's content, 0: fixedSize
   private int sizeMode = 0;
   /**
    * Row height in pixels, used by getRowHeight only while sizeMode is 0.
    */
   private int fixedSize = 0;
   private int columnWidth;
   /**
    * Resolved rectangle, written only by layout; paint, paintDecor, paintOverlay and beginClip all
    * draw or clip against it.
    */
   private int absX;
   private int absY;
   private int absWidth;
   private int absHeight;
   /**
    * 0 makes paintOverlay draw nothing; 1 to 5 choose where the frame 12 or 13 marker is placed.
    */
   private int overlayMode = 0;
   private SpriteSheet sheet = null;
   private Container parent = null;
   /**
    * Graphics anchor bits that pick the point of the resolved rectangle where paint places its
    * background frame.
    */
   private int anchorFlags;
   private int decorMode;
   private int color;
   private int secondColor;
   private int decorColor;
   /**
    * Chooses the paint background: 1 one frame, 2 tiled frames, 3 paused game view, 4 and 5
    * gradient helpers; other values draw nothing.
    */
   private int backgroundType;
   private int backgroundFrame;
   private boolean autoLayout;
   private int savedClipX;
   private int savedClipY;
   private int savedClipWidth;
   private int savedClipHeight;

   final int getLeft() {
      return this.left;
   }

   final int getTop() {
      return this.top;
   }

   final int getWidth() {
      return this.width;
   }

   final int getHeight() {
      return this.height;
   }

   final int getAbsX() {
      return this.absX;
   }

   final int getAbsY() {
      return this.absY;
   }

   final int getAbsWidth() {
      return this.absWidth;
   }

   final int getAbsHeight() {
      return this.absHeight;
   }

   final int getInsetLeft() {
      return this.insetLeft;
   }

   final int getInsetRight() {
      return this.insetRight;
   }

   final int getInsetTop() {
      return this.insetTop;
   }

   final int getInsetBottom() {
      return this.insetBottom;
   }

   final int getAlign() {
      return this.align;
   }

   public final Container getParent() {
      return this.parent;
   }

   public final void setParent(Container parent) {
      this.parent = parent;
   }

   public final void setTileSet(SpriteSheet sheet) {
      this.sheet = sheet;
   }

   public final int getColumnWidth() {
      return this.columnWidth;
   }

   public final int getRowHeight() {
      // Returns 0 when its source is missing: no sheet or an empty frame 12 for mode -2, no parent
      // or no font for mode -1.
      int size = 0;
      switch(this.sizeMode) {
      case -2:
         if (this.sheet != null && this.sheet.frames[12].length > 0) {
            size = this.sheet.getFrameHeight(12, 0);
         }
         break;
      case -1:
         if (this.parent != null && this.parent.getFont() != null) {
            size = this.parent.getFont().getHeight();
         }
         break;
      default:
         size = this.fixedSize;
      }

      return size;
   }

   public final void setColumnWidth(int columnWidth) {
      this.columnWidth = columnWidth;
   }

   public final void setBounds(int left, int top, int width, int height) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
   }

   // A non-zero "relative" flag passes the value through Bits.scale against the screen size.
   public final void configure(int left, int leftRelative, int right, int rightRelative, int top, int topRelative, int bottom, int bottomRelative, int insetLeft, int insetRight, int insetTop, int insetBottom, int horizontalAlign, int verticalAlign, int decorMode, int decorRed, int decorGreen, int decorBlue, int backgroundType, int colorRed, int colorGreen, int colorBlue, int secondRed, int secondGreen, int secondBlue, int anchorHorizontal, int anchorVertical, int backgroundFrame, int autoLayout, int overlayMode, int size, int columnWidth) {
      if (leftRelative == 0) {
         this.left = left;
      } else {
         this.left = Bits.scale(left, GameScreen.getScreenWidth());
      }

      if (rightRelative == 0) {
         // right is a margin from the screen's right edge, so width is what remains; e.g. screen
         // width 240, left 10, right 20 gives width 210.
         this.width = GameScreen.getScreenWidth() - this.left - right;
      } else {
         this.width = GameScreen.getScreenWidth() - this.left - Bits.scale(right, GameScreen.getScreenWidth());
      }

      if (topRelative == 0) {
         this.top = top;
      } else {
         this.top = Bits.scale(top, GameScreen.getScreenHeight());
      }

      if (bottomRelative == 0) {
         // bottom is likewise a margin from the screen's bottom edge; e.g. screen height 320, top
         // 40, bottom 0 gives height 280.
         this.height = GameScreen.getScreenHeight() - this.top - bottom;
      } else {
         this.height = GameScreen.getScreenHeight() - this.top - Bits.scale(bottom, GameScreen.getScreenHeight());
      }

      this.insetLeft = insetLeft;
      this.insetRight = insetRight;
      this.insetTop = insetTop;
      this.insetBottom = insetBottom;
      // align is reset first so that alignment bits from an earlier call do not build up. An
      // alignment value outside 0..2 adds no bit.
      this.align = 0;
      switch(horizontalAlign) {
      case 0:
         this.align |= Graphics.HCENTER;
         break;
      case 1:
         this.align |= Graphics.LEFT;
         break;
      case 2:
         this.align |= Graphics.RIGHT;
      }

      switch(verticalAlign) {
      case 0:
         this.align |= Graphics.VCENTER;
         break;
      case 1:
         this.align |= Graphics.TOP;
         break;
      case 2:
         this.align |= Graphics.BOTTOM;
      }

      // -2 and -1 switch to a derived row height and leave fixedSize unchanged; any other value, 0
      // included, becomes the fixed row height.
      switch(size) {
      case -2:
      case -1:
         this.sizeMode = size;
         break;
      default:
         this.sizeMode = 0;
         this.fixedSize = size;
      }

      this.columnWidth = columnWidth;
      // The decoration mode is kept in decorMode and the background frame in backgroundFrame.
      // paintDecor switches on decorMode and paint uses backgroundFrame as a frame index.
      this.decorMode = decorMode;
      // Only the horizontal switch assigns anchorFlags; with a horizontal code outside 0..2 the
      // earlier value stays and the vertical bit is OR-ed onto it.
      switch(anchorHorizontal) {
      case 0:
         this.anchorFlags = Graphics.HCENTER;
         break;
      case 1:
         this.anchorFlags = Graphics.LEFT;
         break;
      case 2:
         this.anchorFlags = Graphics.RIGHT;
      }

      switch(anchorVertical) {
      case 0:
         this.anchorFlags |= Graphics.VCENTER;
         break;
      case 1:
         this.anchorFlags |= Graphics.TOP;
         break;
      case 2:
         this.anchorFlags |= Graphics.BOTTOM;
      }

      // Each color is packed from three components into one int, which paintDecor passes to
      // setColor and paint passes to the gradient helpers.
      this.decorColor = GameUtil.packColor(decorRed, decorGreen, decorBlue);
      this.backgroundType = backgroundType;
      this.color = GameUtil.packColor(colorRed, colorGreen, colorBlue);
      this.secondColor = GameUtil.packColor(secondRed, secondGreen, secondBlue);
      this.backgroundFrame = backgroundFrame;
      this.overlayMode = overlayMode;
      this.autoLayout = autoLayout != 0;
   }

   public final void paint(Graphics g) {
      if (this.sheet != null) {
         // Start at the top-left of the resolved rectangle and move to the anchor point; e.g. absX
         // 10, absWidth 100 with HCENTER gives x 60, with RIGHT x 110.
         int x = this.absX;
         int y = this.absY;
         if ((this.anchorFlags & Graphics.HCENTER) != 0) {
            x += this.absWidth >> 1;
         } else if ((this.anchorFlags & Graphics.RIGHT) != 0) {
            x += this.absWidth;
         }

         if ((this.anchorFlags & Graphics.VCENTER) != 0) {
            y += this.absHeight >> 1;
         } else if ((this.anchorFlags & Graphics.BOTTOM) != 0) {
            y += this.absHeight;
         }

         // Types 1 and 2 use the anchored point, while types 4 and 5 fill the whole rectangle from
         // its top-left.
         switch(this.backgroundType) {
         case 1:
            if (this.backgroundFrame >= 0) {
               this.sheet.drawFrame(g, this.backgroundFrame, 0, 0, x, y, 0);
            }
            break;
         case 2:
            // Tiles are clipped to the rectangle because the last row and column start inside it
            // and can run past its edge.
            this.beginClip(g);
            if (this.backgroundFrame >= 0) {
               int tileWidth = this.sheet.getFrameWidth(this.backgroundFrame, 0);
               int tileHeight = this.sheet.getFrameHeight(this.backgroundFrame, 0);

               // Tiling starts at the anchored point and repeats while a tile start is at or
               // before the far edge, so with a centered, right or bottom anchor only the part
               // past that point is covered.
               for(int tileY = y; tileY <= y + this.absHeight; tileY += tileHeight) {
                  for(int tileX = x; tileX <= x + this.absWidth; tileX += tileWidth) {
                     this.sheet.drawFrame(g, this.backgroundFrame, 0, 0, tileX, tileY, 0);
                  }
               }
            }

            this.endClip(g);
            break;
         case 3:
            // The paused game view is drawn only while GameCore reports a pause; otherwise this
            // type leaves the area as it was.
            if (GameCore.isPaused()) {
               GameCore.getView().paint(g);
            }
            break;
         case 4:
            GameUtil.fillGradient(g, this.absX, this.absY, this.absWidth, this.absHeight, this.color, this.secondColor);
            break;
         case 5:
            GameUtil.drawGradientLines(g, this.absX, this.absY, this.absWidth, this.absHeight, this.color, this.secondColor);
         }
      }

   }

   public final void paintDecor(Graphics g) {
      // Mode 1 draws two frames at the screen's right edge, mode 2 tiles frames 3 and 4 down both
      // sides, mode 3 draws four corners and tiled edges, mode 4 outlines the rectangle; other
      // modes draw nothing.
      switch(this.decorMode) {
      case 1:
         // Both frames share the x of the screen width minus frame 1's width; frame 1 goes at y 0
         // and frame 6 at the screen height.
         this.sheet.drawFrame(g, 1, 0, 0, GameScreen.getScreenWidth() - this.sheet.getFrameWidth(1, 0), 0, 0);
         this.sheet.drawFrame(g, 6, 0, 0, GameScreen.getScreenWidth() - this.sheet.getFrameWidth(1, 0), GameScreen.getScreenHeight(), 0);
         break;
      case 2: {
         int x = this.absX;
         int top = this.absY;
         int bottom = this.absY + this.absHeight;
         this.beginClip(g);
         int step;
         // Tiles repeat until their start reaches bottom + step, so the last one may overshoot and
         // the clip trims it; the step > 0 guard keeps a zero-height frame from looping without
         // end.
         if ((step = this.sheet.getFrameHeight(3, 0)) > 0) {
            for(int y = top; y < bottom + step; y += step) {
               this.sheet.drawFrame(g, 3, 0, 0, x, y, 0);
            }
         }

         if ((step = this.sheet.getFrameHeight(4, 0)) > 0) {
            x = this.absX + this.absWidth;
            top = this.absY;
            bottom = this.absY + this.absHeight;

            for(int y = top; y < bottom + step; y += step) {
               this.sheet.drawFrame(g, 4, 0, 0, x, y, 0);
            }
         }

         this.endClip(g);
         break;
      }
      case 3: {
         // Corner frames go at the rectangle's four corner points: 0 top-left, 2 top-right, 5
         // bottom-left, 7 bottom-right.
         this.sheet.drawFrame(g, 0, 0, 0, this.absX, this.absY, 0);
         this.sheet.drawFrame(g, 2, 0, 0, this.absX + this.absWidth, this.absY, 0);
         this.sheet.drawFrame(g, 5, 0, 0, this.absX, this.absY + this.absHeight, 0);
         this.sheet.drawFrame(g, 7, 0, 0, this.absX + this.absWidth, this.absY + this.absHeight, 0);
         int leftWidth = this.sheet.getFrameWidth(0, 0);
         int rightWidth = this.sheet.getFrameWidth(2, 0);
         int step;
         if ((step = this.sheet.getFrameWidth(1, 0)) > 0) {
            int startX = this.absX + leftWidth;
            int y = this.absY;
            // Worked case: absX 0, absWidth 100, corner widths 8 and 8, step 10 gives endX 84, so
            // tiles start at 8, 18 and so on up to 88, the last start below 94.
            int endX = this.absX + this.absWidth - leftWidth - rightWidth;

            for(int x = startX; x < endX + step; x += step) {
               this.sheet.drawFrame(g, 1, 0, 0, x, y, 0);
            }
         }

         leftWidth = this.sheet.getFrameWidth(5, 0);
         rightWidth = this.sheet.getFrameWidth(7, 0);
         if ((step = this.sheet.getFrameWidth(6, 0)) > 0) {
            int startX = this.absX + leftWidth;
            int y = this.absY + this.absHeight;
            int endX = this.absX + this.absWidth - leftWidth - rightWidth;

            for(int x = startX; x < endX + step; x += step) {
               this.sheet.drawFrame(g, 6, 0, 0, x, y, 0);
            }
         }

         int topHeight = this.sheet.getFrameHeight(0, 0);
         int bottomHeight = this.sheet.getFrameHeight(5, 0);
         if ((step = this.sheet.getFrameHeight(3, 0)) > 0) {
            int x = this.absX;
            int startY = this.absY + topHeight;
            // The vertical edges follow the same rule with corner heights; e.g. absY 0, absHeight
            // 60, heights 6 and 6, step 10 gives endY 48 and starts 6 through 56.
            int endY = this.absY + this.absHeight - topHeight - bottomHeight;

            for(int y = startY; y < endY + step; y += step) {
               this.sheet.drawFrame(g, 3, 0, 0, x, y, 0);
            }
         }

         topHeight = this.sheet.getFrameHeight(2, 0);
         bottomHeight = this.sheet.getFrameHeight(7, 0);
         if ((step = this.sheet.getFrameHeight(4, 0)) > 0) {
            int x = this.absX + this.absWidth;
            int startY = this.absY + topHeight;
            int endY = this.absY + this.absHeight - topHeight - bottomHeight;

            for(int y = startY; y < endY + step; y += step) {
               this.sheet.drawFrame(g, 4, 0, 0, x, y, 0);
            }
         }
         break;
      }
      case 4:
         g.setColor(this.decorColor);
         // drawRect covers width + 1 pixels, so this outline spans absX - 1 through absX +
         // absWidth and absY through absY + absHeight.
         g.drawRect(this.absX - 1, this.absY, this.absWidth + 1, this.absHeight);
      }

   }

   public final void paintOverlay(Graphics g, int markerX, int rowY, int markerWidth, boolean selected) {
      // The clip is saved in locals and restored at the end, which leaves the fields used by
      // beginClip and endClip untouched.
      if (this.overlayMode != 0 && this.sheet != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.setClip(this.absX, this.absY, this.absWidth, this.absHeight);
         int x;
         // Selected rows draw frame 12 and pass GameCore.getTicks() where unselected rows draw
         // frame 13 and pass 0.
         if (selected) {
            // An empty frame list skips drawing, but the clip is still restored below.
            if (this.sheet.frames[12].length > 0) {
               // Mode 1 repeats the frame across the rectangle at rowY, modes 2 and 3 put one
               // frame at its left or right edge, and modes 4 and 5 at the start or end of
               // markerX..markerX + markerWidth.
               switch(this.overlayMode) {
               case 1:
                  for(x = this.absX; x <= this.absX + this.absWidth; x += this.sheet.getFrameWidth(12, 0)) {
                     this.sheet.drawFrame(g, 12, GameCore.getTicks(), 0, x, rowY, 0);
                  }
                  break;
               case 2:
                  this.sheet.drawFrame(g, 12, GameCore.getTicks(), 0, this.absX, rowY, 0);
                  break;
               case 3:
                  this.sheet.drawFrame(g, 12, GameCore.getTicks(), 0, this.absX + this.absWidth, rowY, 0);
                  break;
               case 4:
                  this.sheet.drawFrame(g, 12, GameCore.getTicks(), 0, markerX, rowY, 0);
                  break;
               case 5:
                  this.sheet.drawFrame(g, 12, GameCore.getTicks(), 0, markerX + markerWidth, rowY, 0);
               }
            }
         } else if (this.sheet.frames[13].length > 0) {
            switch(this.overlayMode) {
            case 1:
               // This advances by the frame-13 width, so a zero-width frame would loop without
               // end.
               for(x = this.absX; x <= this.absX + this.absWidth; x += this.sheet.getFrameWidth(13, 0)) {
                  this.sheet.drawFrame(g, 13, 0, 0, x, rowY, 0);
               }
               break;
            case 2:
               this.sheet.drawFrame(g, 13, 0, 0, this.absX, rowY, 0);
               break;
            case 3:
               this.sheet.drawFrame(g, 13, 0, 0, this.absX + this.absWidth, rowY, 0);
               break;
            case 4:
               this.sheet.drawFrame(g, 13, 0, 0, markerX, rowY, 0);
               break;
            case 5:
               this.sheet.drawFrame(g, 13, 0, 0, markerX + markerWidth, rowY, 0);
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }

   }

   /**
    * With autoLayout off, the configured bounds are copied as they are and amount and mode are
    * ignored. Mode 0 counts rows of getRowHeight() each, mode 1 takes a pixel height, and any
    * other mode starts from zero height.
    */
   public final void layout(int amount, int mode) {
      if (this.autoLayout) {
         int height = 0;
         switch(mode) {
         case 0:
            height = this.getRowHeight() * amount;
            break;
         case 1:
            height = amount;
         }

         // Insets are added to the content height and the total is capped at the configured
         // height; e.g. 3 rows of 12 plus insets 4 and 4 gives 44, kept when height is 60, so y
         // becomes top + 8.
         if ((height += this.insetTop + this.insetBottom) > this.height) {
            height = this.height;
         }

         // Center the shrunk area vertically inside the configured bounds.
         int y = this.top + (this.height - height >> 1);
         this.absX = this.left;
         this.absY = y;
         this.absWidth = this.width;
         this.absHeight = height;
      } else {
         this.absX = this.left;
         this.absY = this.top;
         this.absWidth = this.width;
         this.absHeight = this.height;
      }

   }

   /**
    * The clip is saved into fields, so each beginClip must be matched by endClip before the next
    * beginClip or the first saved clip is lost.
    */
   private void beginClip(Graphics g) {
      this.savedClipX = g.getClipX();
      this.savedClipY = g.getClipY();
      this.savedClipWidth = g.getClipWidth();
      this.savedClipHeight = g.getClipHeight();
      g.setClip(this.absX, this.absY, this.absWidth, this.absHeight);
   }

   private void endClip(Graphics g) {
      g.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
   }
}
