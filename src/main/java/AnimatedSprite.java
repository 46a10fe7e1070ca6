/*
 * Keeps a sparse grid of boolean tiles, cut into sizeW by sizeH chunks of typeA by typeB tiles,
 * where a chunk with nothing stored may stay null. readExtra fills the grid from a stream and
 * works out the tile, chunk and pixel sizes that the other methods use. Tiles can be read by tile
 * index or by pixel, set over a rectangle, and drawn as outlined squares for the part of the map
 * in view.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends MapObject
{
 public static final byte[] signature = new byte[]{(byte) 76, (byte) 67, (byte) 79};
 /**
  * Indexed [chunkX][chunkY][localX][localY]. A null chunk reads as all false and is created on its
  * first write.
  */
 private boolean[][][][] visible;
 private int mapWidth;
 private int mapHeight;
 private int chunkPixelW;
 private int chunkPixelH;
 private int pixelWidth;
 private int pixelHeight;

 public final boolean isVisibleTile( int x, int y )
 {
  // The chunk comes from shifting by indexA and indexB, and the local index is what is left after
  // taking away the chunk's origin. Coordinates off the map give false.
  if( x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight ) {
   int chunkX = x >> this.indexA;
   int chunkY = y >> this.indexB;
   if( this.visible[chunkX][chunkY] == null )
    return false;
   else {
    int localX = x - (chunkX << this.indexA);
    int localY = y - (chunkY << this.indexB);
    return this.visible[chunkX][chunkY][localX][localY];
   }
  } else
   return false;
 }

 public final void setVisibleArea( int x, int y, int width, int height, boolean value )
 {
  // The part of the area off the left or top edge is cut off, not moved onto the map.
  width += Math.min( x, 0 );
  height += Math.min( y, 0 );
  if( x < 0 )
   x = 0;

  if( y < 0 )
   y = 0;

  // An overrun on the right or bottom is cut to the map edge. An area wholly off the map ends with
  // a width or height of zero or less, so the loops do nothing.
  if( x + width - 1 >= this.mapWidth )
   width = this.mapWidth - x;

  if( y + height - 1 >= this.mapHeight )
   height = this.mapHeight - y;

  for( int i = 0; i < width; i++ ) {
   for( int j = 0; j < height; j++ ) {
    int chunkX = (x + i) / this.typeA;
    int chunkY = (y + j) / this.typeB;
    // Chunks are made on demand, so clearing a tile in an empty chunk still allocates that chunk.
    // With typeA 8, column 19 lands in chunk 2 at local column 3.
    if( this.visible[chunkX][chunkY] == null )
     this.visible[chunkX][chunkY] = new boolean[this.typeA][this.typeB];

    int localX = x + i - chunkX * this.typeA;
    int localY = y + j - chunkY * this.typeB;
    this.visible[chunkX][chunkY][localX][localY] = value;
   }
  }
 }

 public final boolean isSolidAt( int x, int y )
 {
  // Takes pixels. The chunk comes from dividing by the chunk's pixel size and the tile from
  // dividing by the tile size. With typeA 8 and scaleX 4, pixel 70 is in chunk 2, tile 17, local
  // column 1.
  if( x >= 0 && y >= 0 && x < this.pixelWidth && y < this.pixelHeight ) {
   int chunkX = x / this.chunkPixelW;
   int chunkY = y / this.chunkPixelH;
   if( this.visible[chunkX][chunkY] == null )
    return false;
   else {
    int tileX = x / this.scaleX;
    int tileY = y / this.scaleY;
    int localX = tileX - chunkX * this.typeA;
    int localY = tileY - chunkY * this.typeB;
    return this.visible[chunkX][chunkY][localX][localY];
   }
  } else
   return false;
 }

 public final void update( int elapsed )
 {
 }

 public final void readExtra( DataInputStream stream, int layer )
 {
  this.needsRedraw = true;
  this.parallaxX = '\u0400';
  this.parallaxY = '\u0400';
  this.readState(stream);
  // Each tile covers SCALE / 2 pixels on each axis, which isSolidAt and paint both rely on.
  this.scaleX = SceneLayer.SCALE / 2;
  this.scaleY = SceneLayer.SCALE / 2;
  this.mapWidth = this.sizeW * this.typeA;
  this.mapHeight = this.sizeH * this.typeB;
  this.pixelWidth = this.mapWidth * this.scaleX;
  this.pixelHeight = this.mapHeight * this.scaleY;
  this.chunkPixelW = this.typeA * this.scaleX;
  this.chunkPixelH = this.typeB * this.scaleY;

  try {
   // After the count (0 to 255) come, for each chunk, its X and Y bytes and then typeA times typeB
   // booleans, row by row. Unlisted chunks stay null and a repeated chunk replaces the earlier
   // one. A bad chunk index or a short stream throws, and the catch keeps what was read so far.
   int chunkCount = stream.readUnsignedByte();
   this.visible = new boolean[this.sizeW][this.sizeH][][];

   for( int row = 0; row < this.sizeH; row++ ) {
    for( int col = 0; col < this.sizeW; col++ )
     this.visible[col][row] = null;
   }

   for( int n = 0; n < chunkCount; n++ ) {
    int chunkX = stream.readUnsignedByte();
    int chunkY = stream.readUnsignedByte();
    this.visible[chunkX][chunkY] = new boolean[this.typeA][this.typeB];

    for( int row = 0; row < this.typeB; row++ ) {
     for( int col = 0; col < this.typeA; col++ )
      this.visible[chunkX][chunkY][col][row] = stream.readBoolean();
    }
   }
  } catch( Exception e ) {
   ;
  }
 }

 public final void paint( Graphics g, int x, int y, int width, int height )
 {
  if( !this.needsRedraw )
   return;
  // Turns the view's pixel rectangle into an inclusive range of tiles, then clamps that range to
  // the map.
  int startCol = x / this.scaleX;
  int startRow = y / this.scaleY;
  int endCol = (x + width - 1) / this.scaleX;
  int endRow = (y + height - 1) / this.scaleY;
  if( startCol < 0 )
   startCol = 0;

  if( endCol >= this.sizeW * this.typeA )
   endCol = this.sizeW * this.typeA - 1;

  if( startRow < 0 )
   startRow = 0;

  if( endRow >= this.sizeH * this.typeB )
   endRow = this.sizeH * this.typeB - 1;

  int colSpan = endCol - startCol;
  int rowSpan = endRow - startRow;
  int firstChunkX = startCol / this.typeA;
  int firstChunkY = startRow / this.typeB;
  int lastChunkX = endCol / this.typeA;
  int lastChunkY = endRow / this.typeB;
  // The chunkScreen values are the screen offset of the current chunk's origin. The localStart
  // values go negative for later chunks and are clamped to 0. With typeA 8 and tiles 5 to 12,
  // chunk 0 draws local columns 5 to 7 and chunk 1 draws 0 to 4.
  int chunkScreenY = firstChunkY * this.chunkPixelH - y;
  int localStartRow = startRow - firstChunkY * this.typeB;

  for( int chunkY = firstChunkY; chunkY <= lastChunkY; chunkY++ ) {
   int chunkScreenX = firstChunkX * this.chunkPixelW - x;
   int localStartCol = startCol - firstChunkX * this.typeA;

   for( int chunkX = firstChunkX; chunkX <= lastChunkX; chunkX++ ) {
    // 이 청크 안에서 그릴 타일 범위
    int toRow = localStartRow + rowSpan;
    int toCol = localStartCol + colSpan;
    int fromRow = localStartRow;
    int fromCol = localStartCol;
    if( fromCol < 0 )
     fromCol = 0;

    if( fromRow < 0 )
     fromRow = 0;

    if( toCol >= this.typeA )
     toCol = this.typeA - 1;

    if( toRow >= this.typeB )
     toRow = this.typeB - 1;

    int offsetX = fromCol * this.scaleX;
    int drawY = chunkScreenY + fromRow * this.scaleY;
    for( int row = fromRow; row <= toRow; row++ ) {
     int drawX = chunkScreenX + offsetX;
     for( int col = fromCol; col <= toCol; col++ ) {
      if( this.visible[chunkX][chunkY] != null && this.visible[chunkX][chunkY][col][row] ) {
       // Set tiles are outlined in 0x00FFFF, with one scaleX by scaleY square for each.
       g.setColor(65535);
       g.drawRect(drawX, drawY, this.scaleX, this.scaleY);
      }
      drawX += this.scaleX;
     }
     drawY += this.scaleY;
    }

    chunkScreenX += this.chunkPixelW;
    localStartCol -= this.typeA;
   }

   chunkScreenY += this.chunkPixelH;
   localStartRow -= this.typeB;
  }

 }
}
