/*
 * Wraps either one image or a grid of frame images loaded from name_row_col.png files, and draws a
 * chosen region or frame of it. The path constructor builds the base sheet. The copy constructor
 * makes a view that shares the base's image and grid and fixes which cell (frameCol, frameRow) it
 * shows. frameAt reads a cell directly, and drawRotated can redirect an empty grid cell through
 * nextTile with a transform taken from tileFlags, overwriting frameCol/frameRow while it draws.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
   /**
    * Set only for a single-image sheet; null means the frame grid is in use, and every method
    * branches on this.
    */
   private Image image;
   /**
    * With a single image these are pixel offsets of the region to draw; with a frame grid they are
    * column and row indices.
    */
   public int frameCol;
   public int frameRow;
   /**
    * Grid of frame images indexed [row][column], shared by reference with every copy.
    */
   private Image[][] frames = null;
   public int width;
   public int height;
   /**
    * True only for sheets made by the copy constructor; draw shows regions or frames only for
    * those.
    */
   public boolean isCopy = false;
   /**
    * Set only by the copy constructor from the base sheet; the path constructor leaves them null.
    */
   public byte[] nextTile = null;
   public byte[] tileFlags = null;
   
   
   /**
    * Returns the whole image for a single-image sheet, ignoring col and row, and otherwise the
    * grid cell; any exception, such as a null sheet or an index outside the grid, gives null.
    */
   public static Image frameAt (SpriteSheet spritesheet, int col, int row)
   {
      try
      {
         if (spritesheet.image != null)
         {
            return spritesheet.image;
         }
         else
         {
            return spritesheet.frames[row][col];
         }
      }
      catch (Exception e) {}
      return null;
   }
   
   /**
    * Example: a single-image base with col 2, row 1, w 16 and h 16 gives frameCol 32 and frameRow
    * 16, the top-left pixel of the region.
    */
   public SpriteSheet (SpriteSheet base, int col, int row, int w, int h)
   {
      this.image = base.image;
      this.frames = base.frames;
      this.width = w;
      this.height = h;
      
      if (this.frames != null)
      {
         this.frameCol = col;
         this.frameRow = row;
      }
      else
      {
         this.frameCol = col * w;
         this.frameRow = row * h;
      }
      
      this.name = base.name;
      this.nextTile = base.nextTile;
      this.tileFlags = base.tileFlags;
      this.isCopy = true;
   }

   public SpriteSheet (String path) throws Exception
   {
      // A path with no dot makes substring throw before the try, so the constructor fails.
      name = path.substring(0, path.indexOf("."));
      try
      {
         // This load only probes for frame files; if it throws, the catch below loads the whole
         // path as one image.
         image = Image.createImage("/" + name + "_0_0.png");         
         
         // load name_row_col.png frames until a row has no images
         Vector animImages = new Vector();
         int longestRow = 0;
         int row = 0;
         // Example: with files for row 0 columns 0 and 1 and row 1 columns 0 and 1, rows 0 and 1
         // load two images each and row 2 loads none, so row ends at 2 and longestRow at 2.
         while (true)
         {
            int col = 0;
            try
            {
               while (true)
               {
                  animImages.addElement(Image.createImage("/" + name + "_" + row + "_" + col + ".png"));
                  col++;
               }
            }
            catch (Exception e)
            {
            }
            
            if (longestRow < col)
            {
               longestRow = col;
            }
            
            if (col == 0)
            {
               break;
            }
            row++;
         }
         
         // Images are taken from the flat list in load order, so each grid row gets the next
         // longestRow images; if the list runs short, elementAt throws and the catch loads the
         // path as one image.
         frames = new Image[row][longestRow];
         int cur = 0;
         for (int r = 0; r < row; r++)
         {
            for (int c = 0; c < longestRow; c++)
            {
               frames[r][c] = (Image)animImages.elementAt(cur);
               cur++;
            }
         }
         
         // Clearing image marks the sheet as grid-based for every later branch.
         image = null;
      }
      catch (Exception e2)
      {
         image = Image.createImage("/" + path);
      }
      
      if (image != null)
      {
         width = image.getWidth();
         height = image.getHeight();
      }
      else
      {
         width = frames[0][0].getWidth();
         height = frames[0][0].getHeight();         
      }
      
      isCopy = false;
   }

   /**
    * x, y and anchor go straight to drawRegion. On a tile sheet an empty grid slot
    * is drawn as the slot nextTile names, with a transform taken from tileFlags. The indices are
    * swapped for the draw and put back afterwards.
    */
   public final void drawRotated(Graphics graphics, int x, int y, int anchor)
   {
      // The transform applies only to grid cells; a single image is always drawn untransformed.
      int flip = Sprite.TRANS_NONE;
      
      // A value of -1 means no remap happened, so the indices are put back only after one.
      int realCol = -1;
      int realRow = -1;
      
      if ((nextTile != null) && (frames[frameRow][frameCol] == null))
      {
         realRow = frameRow;
         realCol = frameCol;
         
         // With 10 columns, slot (3, 2) is tileId 32, and a nextTile entry of 31 maps to row 3,
         // column 1. An entry of -1 gives column -1, whose lookup throws inside the try below, so
         // nothing is drawn.
         int columns = frames[0].length;
         int tileId = (frameRow * columns) + frameCol;
         
         frameRow = nextTile[tileId] / columns;
         frameCol = nextTile[tileId] % columns;
         
         if (tileFlags == null)
         {
            flip = Sprite.TRANS_MIRROR;
         }
         else
         {
            byte flags = tileFlags[tileId];
            // The tests run in this order, so pairs that include bit 1 win over single bits: flags
            // 3 give TRANS_ROT180 and flags 2 alone give TRANS_MIRROR_ROT180. Flags with none of
            // the tested bits keep TRANS_NONE.
            if (((flags & 1) != 0) && ((flags & 2) != 0))
            {
               flip = Sprite.TRANS_ROT180;
            }
            else
            {
               if (((flags & 1) != 0) && ((flags & 4) != 0))
               {
                  flip = Sprite.TRANS_MIRROR_ROT90;
               }
               else
               {
                  if (((flags & 1) != 0) && ((flags & 16) != 0))
                  {
                     flip = Sprite.TRANS_MIRROR_ROT270;
                  }
                  else
                  {
                     if ((flags & 1) != 0)
                     {
                        flip = Sprite.TRANS_MIRROR;
                     }
                     else
                     {
                        if ((flags & 2) != 0)
                        {
                           flip = Sprite.TRANS_MIRROR_ROT180;
                        }
                        else
                        {
                           if ((flags & 4) != 0)
                           {
                              flip = Sprite.TRANS_ROT270;
                           }
                           else
                           {
                              if ((flags & 8) != 0)
                              {
                                 flip = Sprite.TRANS_ROT180;
                              }
                              else
                              {
                                 if ((flags & 16) != 0)
                                 {
                                    flip = Sprite.TRANS_ROT90;
                                 }
                              }
                           }
                        }
                     }                     
                  }
               }
            }            
         }
      }
      
      try
      {
      // A single image draws the region at the pixel offsets; a grid cell is drawn whole from its
      // (0, 0) corner with flip. Any exception skips the draw.
      if (image != null)
         graphics.drawRegion(image, frameCol, frameRow, width, height, 0, x, y, anchor);
      else if (frames[frameRow][frameCol] != null)
         graphics.drawRegion(frames[frameRow][frameCol], 0, 0, width, height, flip, x, y, anchor);
      }
      catch (Exception e) {}
      
      if (realCol != -1)
      {
         frameCol = realCol;
         frameRow = realRow;
      }
   }
   
   /**
    * Base file name without its extension; copies carry the base sheet's name.
    */
   public String name = "";
   
   static
   {
      new Hashtable();
      // unused tile remap tables
      byte[] defaultNextTile = new byte[]
                            {   -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                                 9, -1, 11, -1, -1, 14, -1, -1, -1, -1,
                                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                                -1, -1, 31, 30, -1, 34, -1, -1, -1, 38,
                                -1, -1, 41, -1, -1, -1, -1, -1, -1, -1,
                                48, -1, -1, -1, -1, -1, 54, -1};

      byte[] defaultTileFlags = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                              1, 0, 1, 0, 0, 1, 0, 0, 0, 0,
                                              0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                              0, 0, 2, 4, 0, 1, 0, 0, 0, 2,
                                              0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
                                              1, 0, 0, 0, 0, 0, 1, 0};
   }
   
   /**
    * Copies draw their region or frame anchored at the top-left corner, a non-copy single-image
    * sheet draws its whole image, and a non-copy grid sheet draws nothing; any exception is
    * ignored.
    */
   public final void draw (Graphics g, int x, int y)
   {
      try
      {
         if (isCopy)
         {
            if (image != null)
            {
               g.drawRegion(image, frameCol, frameRow, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
            }
            else if (frames[frameRow][frameCol] != null)  
            {
               drawRotated(g, x, y, Graphics.LEFT | Graphics.TOP);
            }
         }
         else if (image != null)
         {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
         }
      }
      catch (Exception e2)
      {
      }
   }
}
