import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws and loads a layer of the background map.
 *
 * Loading format:
 * - 4 byte header
 * - 1 byte for number of objects
 * - For each object, a 3 byte tag followed by the data of that object type.
 */
public final class SceneLayer {
    /**
     * Scale from world fixed-point units to screen pixels, applied together
     * with a 10 bit shift.
     */
    public static final int SCALE = GameConstants.SIZE / 11;
    /**
     * Objects are kept in file order, and update and render both walk that order, so later objects
     * paint over earlier ones.
     */
    private Vector objects = new Vector();

    /**
     * Advances the background's state by one frame.
     *
     * @param interval The frame duration.
     */
    public final void update(int interval) {
        for (int i = 0; i < objects.size(); i++) {
            MapObject obj = (MapObject) objects.elementAt(i);
            obj.update(interval);
        }
    }

    /**
     * Reads one tagged object. Returns null for an unknown tag or any read error, but the three
     * tag bytes are consumed either way.
     */
    private static MapObject readObject(DataInputStream in, int layer) {
        MapObject result = null;

        try {
            // Read the object tag.
            final byte[] tag = new byte[3];
            tag[0] = in.readByte();
            tag[1] = in.readByte();
            tag[2] = in.readByte();

            // No tag maps to index 1, and -1 matches no case, so an unmatched tag leaves result
            // null.
            int index = -1;

            if (tag.length == 3) {
                if (tag[0] == StaticSprite.signature[0] && tag[1] == StaticSprite.signature[1]
                        && tag[2] == StaticSprite.signature[2]) {
                    index = 0;
                } else if (tag[0] == AnimatedSprite.signature[0]
                        && tag[1] == AnimatedSprite.signature[1]
                        && tag[2] == AnimatedSprite.signature[2]) {
                    index = 2;
                } else if (tag[0] == Decal.signature[0]
                        && tag[1] == Decal.signature[1]
                        && tag[2] == Decal.signature[2]) {
                    index = 3;
                }
            }

            // Depending on the object, read more extra data.
            switch (index) {
                case 0:
                    result = new StaticSprite();
                    break;
                case 2:
                    result = new AnimatedSprite();
                    break;
                case 3:
                    result = new Decal();
                    break;
            }

            // Extra data is read only for a recognised tag, so after an unknown tag the stream
            // stays just past the tag bytes.
            if (result != null) {
                result.readExtra(in, layer);
            }
        } catch (Exception e) {
            // Read errors yield no object.
            result = null;
        }

        // Return the object read.
        return result;
    }

    /**
     * Loads a resource file by the provided path.
     *
     * @param path The path to load.
     */
    public final void load(String path) {
        // Declared outside the try so the finally block can close it.
        DataInputStream in = null;

        try {
            // Read a sequence of objects from the file.
            in = new DataInputStream(GameScreen.getMidlet().getClass()
                    .getResourceAsStream(path));
            // Skip the header.
            in.readByte();
            // The header bytes are read and discarded; their values are never checked.
            in.readByte();
            in.readByte();
            in.readByte();
            // Read object count.
            final byte objectCount = in.readByte();

            // The count is a signed byte, so at most 127 objects load; a count byte above 127
            // reads as negative and the loop does not run.
            for (int i = 0; i < objectCount; i++) {
                // The object's position in the file is passed as its layer argument.
                final MapObject obj = SceneLayer.readObject(in, i);

                // A null from readObject (an unknown tag or a read error) is not added, so update
                // and render meet only objects.
                if (obj != null) {
                    this.objects.addElement(obj);
                }
            }
        } catch (Exception e) {
            // Read errors are ignored.
            return;
        } finally {
            // Finally, close the file stream.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // Ignoring file close problems.
            }
        }
    }

    /**
     * @param i The index to retrieve.
     * @return The background object with the given index.
     */
    public final MapObject get(int i) {
        // Throws ArrayIndexOutOfBoundsException when i is outside 0..size-1.
        return (MapObject) this.objects.elementAt(i);
    }

    /**
     * The main rendering function.
     *
     * @param g The graphics stream to render.
     * @param px The X position to look at.
     * @param py The Y position to look at.
     */
    public final void render(Graphics g, int px, int py) {
        final int width = GameScreen.getScreenWidth();
        final int height = GameScreen.getScreenHeight();
        // Convert to screen pixels.
        final int cx = (px * SCALE + 512) >> 10;
        // Adding 512 before the 10 bit shift rounds to the nearest pixel. With SCALE 20, py = 1000
        // gives (20000 + 512) >> 10 = 20.
        final int cy = (py * SCALE + 512) >> 10;

        for (int i = 0; i < objects.size(); i++) {
            final MapObject obj = (MapObject) objects.elementAt(i);
            // The object's world position comes from getWorldX and getWorldY, scaled to
            // pixels with the same rounding as the camera.
            final int ox = (obj.getWorldX() * SCALE + 512) >> 10;
            final int oy = (obj.getWorldY() * SCALE + 512) >> 10;
            // The parallax factor is 1/1024 units: 1024 follows the camera fully and 512 at half
            // speed. An offset of 100 with factor 512 gives (51200 + 512) >> 10 = 50.
            final int rx = ((cx - ox) * obj.getParallaxX() + 512) >> 10;
            final int ry = ((cy - oy) * obj.getParallaxY() + 512) >> 10;

            // Render this object translated to the camera.
            obj.paint(g, rx - (width + 1) / 2, ry - (height + 1) / 2, width,
                    height);
        }
    }

    /**
     * This method determines if a line segment collides with a sprite.
     *
     * @param out The point at which the collision occurred, if any.
     * @param x1 The line endpoint's X position.
     * @param y1 The line endpoint's Y position.
     * @param x2 The other line endpoint's X position.
     * @param y2 The other line endpoint's Y position.
     * @param sprite The sprite to do collision detection with.
     * @return True if the line segment and the object intersect, false
     * otherwise.
     */
    public static boolean traceLine(int[] out, int x1, int y1, int x2, int y2,
            AnimatedSprite sprite) {
        // Clip the segment against the zero boundaries.
        if (x1 < 0) {
            // There is no point checking the line if both X coords < 0.
            if (x2 < 0) {
                // x1 < 0 and x2 < 0 means the whole segment lies left of zero. Otherwise x2 > x1,
                // so the division below is safe.
                return false;
            }

            // Scale the point to compensate for how much was clipped.
            y1 += (((y2 - y1) << 10) / (x2 - x1)) * (-x1) / 1024;
            // y1 must be moved to the crossing before x1 is overwritten. For (-10,0) to (10,20):
            // the slope is (20 << 10) / 20 = 1024, and 1024 * 10 / 1024 = 10, so y1 becomes 10.
            x1 = 0;
        }

        // This uses x1 as already clipped above, so the clips must run in this order.
        if (y1 < 0) {
            // There is no point checking the line if both Y coords < 0.
            if (y2 < 0) {
                return false;
            }

            // Scale the point to compensate for how much was clipped.
            x1 += (((x2 - x1) << 10) / (y2 - y1)) * (-y1) / 1024;
            y1 = 0;
        }

        // This mirrors the x1 clip for the other endpoint; y2 moves to where the segment crosses x
        // = 0.
        if (x2 < 0) {
            // There is no point checking the line if both X coords < 0.
            if (x1 == x2) {
                return false;
            }

            // Scale the point to compensate for how much was clipped.
            y2 += (((y1 - y2) << 10) / (x1 - x2)) * (-x2) / 1024;
            x2 = 0;
        }

        // This mirrors the y1 clip for the other endpoint, using the already clipped x2.
        if (y2 < 0) {
            // There is no point checking the line if both Y coords < 0.
            if (y1 == y2) {
                return false;
            }

            // Scale the point to compensate for how much was clipped.
            x2 += (((x1 - x2) << 10) / (y1 - y2)) * (-y2) / 1024;
            y2 = 0;
        }

        // Check for the line touching one pixel.
        if (x1 == x2 && y1 == y2) {
            // A single solid point is a hit, as on the walks below; out gets it when non-null.
            if (sprite.isSolidAt(x2, y2)) {
                if (out != null) {
                    out[0] = x2;
                    out[1] = y2;
                }
                return true;
            }
        } else if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            // The walk steps along the longer axis, so each step moves one pixel and no pixel is
            // skipped. step is the Y change per X pixel in 1/1024 units: dy 5 over dx 10 gives
            // 512.
            final int step = ((y2 - y1) << 10) / (x2 - x1);

            // Walk along X in the direction of the segment.
            if (x2 > x1) {
                // Y is carried with 10 fraction bits and truncated with >> 10 at each sample.
                int py = y1 << 10;

                for (int x = x1; x <= x2; x++) {
                    if (sprite.isSolidAt(x, py >> 10)) {
                        if (out != null) {
                            out[0] = x;
                            out[1] = py >> 10;
                        }
                        return true;
                    }

                    // Scale the Y position.
                    py += step;
                }
            } else {
                // step keeps the sign of (y2-y1)/(x2-x1); walking toward smaller X reverses it,
                // hence the subtraction.
                int py = y1 << 10;

                for (int x = x1; x >= x2; x--) {
                    if (sprite.isSolidAt(x, py >> 10)) {
                        if (out != null) {
                            out[0] = x;
                            out[1] = py >> 10;
                        }
                        return true;
                    }

                    // Scale the Y position.
                    py -= step;
                }
            }
        } else {
            // The same walk with the axes swapped: step is the X change per Y pixel in 1/1024
            // units.
            final int step = ((x2 - x1) << 10) / (y2 - y1);

            // Walk along Y in the direction of the segment.
            if (y2 > y1) {
                int px = x1 << 10;

                for (int y = y1; y <= y2; y++) {
                    if (sprite.isSolidAt(px >> 10, y)) {
                        if (out != null) {
                            out[0] = px >> 10;
                            out[1] = y;
                        }
                        return true;
                    }

                    // Scale the X position.
                    px += step;
                }
            } else {
                // As in the X walk, the step is subtracted when walking toward smaller Y.
                int px = x1 << 10;

                for (int y = y1; y >= y2; y--) {
                    if (sprite.isSolidAt(px >> 10, y)) {
                        if (out != null) {
                            out[0] = px >> 10;
                            out[1] = y;
                        }
                        return true;
                    }

                    // Scale the X position.
                    px -= step;
                }
            }
        }

        // Not intersecting at all.
        return false;
    }
}
