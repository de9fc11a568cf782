import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
   //Application specific variables
   public static MidiStream sound;
   public static long lastTickTime = 0;
   public static long frameCounter;
   public static Random random = new Random();
   
   public static boolean musicOn = false;
   
   public static int imageCount = 0;
   public static Image[] images;
   public static int[][][][] tables;
   public static String[][] strings;
   
   public static GameScreen scene = null;
   public static GameScreen overlayScene = null;
   public static long lastAnimTime;
   public static byte pendingChoice = -1;
   public static byte animation = 0;
   
   public int animOffset;
   
   public static String[] profileNames = null;
   public static String[] partnerEntries = null;
   
   public static String profileName = "#";
   public static String profileDate;
   public static String profileTime;
   
   public static byte profileSign = -1;
   public static byte profileAscendant = -1;
   
   public static byte profileSlot = -1;
   
   public static String partnerName = "#";
   public static String partnerDate;
   public static String partnerTime;
   public static String partnerPhone = "";
   
   public static byte partnerSign = -1;
   public static byte partnerAscendant = -1;
   public static byte partnerSlot = -1;
   
   public static String savedPartnerName = "#";
   public static String savedPartnerDate;
   public static String savedPartnerTime;
   public static String savedPartnerPhone = "";
   public static byte signLevel = -1;
   public static byte ascendantLevel = -1;
   
   public static boolean compatibilityMode = false;
   public static boolean skipIntro = true;
   
   //Index of the chosen main menu item, -1 while none is chosen
   public static int selectedMenuIndex = -1;
    
   public static int[] menuX = { 78, 60, 80, 59, 70 }; //X positions of the main menu items
   public static int[] menuY = { 15, 32, 64, 86, 102 }; //Y positions of the main menu items
   
   public static Rect bottomPanel = new Rect(18, 106, 110, 117);
   public static Rect middlePanel = new Rect(18, 16, 110, 123);
   public static Rect topPanel = new Rect(18, 74, 110, 74);
   public static Rect fullScreen = new Rect(0, 0, 128, 138);
   
   public static byte[][] compatibilityTable =
   {
      {0, 1, 2, 3},
      {1, 4, 5, 6},
      {2, 5, 7, 8},
      {3, 6, 8, 9}
   };
   
   //These are the last days of the month that each sign falls on
   public static byte[] cuspDays = {19, 20, 21, 22, 22, 22, 22, 21, 21, 19, 18, 20};
   
   public static byte[] charSpacing = {0, 4, 0};
   public static byte[] textOffsets = {0, 3, 0};
   
   public static String textResourcePath;
   public static InputStream textStream = null;
   
   public static int textRecordCount = 0;
   public static long[] textOffsetsTable; //Stream offsets of the texts that are read on demand
   
   public static String gfxResourcePath;
   
   public static int gfxCount;
   public static int[] gfxOffsets;
   public static int gfxDataStart;
   
   public static int[] gfxSizes;
   
   public static int pendingSound = -1; //Sound to play at the end of the frame, -1 for none
   public static boolean soundOn = false;
   
   //Animation state data
   public static Rect currentRect;
   public static Rect targetRect; //When moving a window, this is an obj that stores the destination coords
   
   public static int nextState = -199; //State entered once the current transition ends
   public static long stateStartTime = 0;
   
   //Easing curve in percent
   public static int[] easeTable = {1, 3, 7, 13, 27, 50, 78, 92, 98, 100};
   public static int easeSteps = 10;
     
   public static long hideTime = 0;
   public static long pausedDuration = 0;
   
   //Used in drawing functions
   private static int[] glyphCounts = {0, 0, 0, 0};
   private static byte[][] charWidths = {null, null, null, null};
   private static short[][] charOffsets = {null, null, null, null};
   private static int[][] imageIndexMap = {null, null, null, null};
   
   public int cachedResult;
   public static boolean actionLocked = false;
   
   public static String loadingText = "PLEASE WAIT";
   
   public static long lastPaintTime;
     
   public static int keyDelay = 0;
   
   public static int prevKeys = 0;
   public static int pressedKeys = 0;
   public static int keyState = 0;
   private static int pendingKeys = 0;
    
   public static int gameState = 255;
   public static boolean paused = false;
   public static boolean lowKeyAlt = false;
   
   public static final void loadGfxHeader(String path) {
      gfxResourcePath = path;
      
      try {
         InputStream stream = path.getClass().getResourceAsStream(path);
         gfxCount = stream.read() & 255;
         gfxCount += (stream.read() & 255) << 8;
         gfxDataStart = 2 + gfxCount * 4; //Image data follows the count and the offset table
         gfxOffsets = new int[gfxCount];
         gfxSizes = new int[gfxCount];
         
         for (int index = 0; index < gfxCount; ++index) {
            gfxOffsets[index] = stream.read() & 255;
            gfxOffsets[index] += (stream.read() & 255) << 8;
            gfxOffsets[index] += (stream.read() & 255) << 16;
            gfxOffsets[index] += (stream.read() & 255) << 24;
            if(index != 0) {
               gfxSizes[index - 1] = gfxOffsets[index] - gfxOffsets[index - 1];
            }
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         return;
      }
   }

   public static final int randomInt(int range) {
      if (range == 0) {
         return 0;
      } else {
         return random.nextInt() % range;
      }
   }
   
   public final GameScreen buildTextScene(String title, String text, Rect bounds, int itemMode, int stageId, char style)
   {
      Rect itemRect;
      GameScreen screen = null;
      MenuItem item = null;
      int[] icons = new int[]{-1, -1, -1, -1};
      
      if (bounds == null)
      {
         bounds = new Rect(scene.screen);
      }

      screen = new GameScreen(bounds, stageId, title, style);
      icons[0] = 16;
      if (stageId == 73)
      {
         icons[1] = 18 + pendingChoice;
         itemRect = new Rect(0, 9, 23, 33);
         (item = new MenuItem(screen, itemRect, "", icons, 7, 0, itemMode)).active = false;
         screen.addSprite(item);
      }
      else if (stageId == 71 || stageId == 70)
      {
         icons[1] = 41 + signLevel;
         itemRect = new Rect(0, 9, 23, 33);
         (item = new MenuItem(screen, itemRect, "", icons, 7, 0, itemMode)).active = false;
         screen.addSprite(item);
      }
      else if (stageId == 76)
      {
         icons[1] = 41 + signLevel;
         itemRect = new Rect(60, 42, 83, 66);
         (item = new MenuItem(screen, itemRect, "", icons, 7, 0, itemMode)).active = false;
         screen.addSprite(item);
         icons[1] = 18 + partnerSign;
         itemRect.move(0, 33);
         (item = new MenuItem(screen, itemRect, "", icons, 7, 0, itemMode)).active = false;
         screen.addSprite(item);
         text = strings[15][0] + "\r\n" + "^   " + savedPartnerName + "\r\n" + "\r\n" + 
            "#" + strings[22][0] + "\r\n" + "^   " + strings[57][signLevel] + 
            "\r\n" + "   " + (ascendantLevel < 0 ? " " : strings[57][ascendantLevel]) + "\r\n" + "\r\n" + 
            strings[16][0] + "\r\n" + "^   " + strings[56][partnerSign] + "\r\n" + strings[17][0] + "\r\n" + "^   " + (partnerAscendant < 0 ? " n /a" : strings[56][partnerAscendant]) + 
            "\r\n" + "\r\n" + "#" + strings[29][0] + "\r\n" + "^   " + (savedPartnerPhone.length() == 0 ? " n /a" : savedPartnerPhone) + "\r\n" + "\r\n" + strings[18][0] + 
            "\r\n" + "^   " + savedPartnerDate + "\r\n" + strings[19][0] + "\r\n" + "^   " + (savedPartnerTime.compareTo("") == 0 ? " n /a" : savedPartnerTime) + "\r\n";
      }
      else if (stageId == 77)
      {
         itemRect = new Rect(60, 31, 83, 55);
         icons[1] = 18 + profileSign;
         
         (item = new MenuItem(screen, itemRect, "", icons, 7, 0, itemMode)).active = false;
         screen.addSprite(item);
         text = strings[15][0] + "\r\n" + "^   " + profileName + "\r\n" + "\r\n" + strings[16][0] + "\r\n" + "^   " + strings[56][profileSign] + "\r\n" + strings[17][0] + "\r\n" + "^   " + strings[56][profileAscendant] + "\r\n" + "\r\n" + strings[18][0] + "\r\n" + "^   " + profileDate + "\r\n" + strings[19][0] + "\r\n" + "^   " + profileTime + "\r\n";
      }
      
      icons[1] = -1;
      icons[0] = -1;
      itemRect = new Rect(bounds);
      itemRect.moveTo(0, 0);
      (item = new MenuItem(screen, itemRect, text, icons, 4, 0, itemMode)).active = false;
      screen.addSprite(item);
      itemRect.move(0, item.bounds.getHeight());
      System.gc();
      return screen;
   }
   
   public final GameScreen buildImageScene(String title, String text, Rect bounds, int itemMode, int stageId, char style, Graphics graphics) {
      Rect itemRect = null;
      GameScreen screen = null;
      MenuItem item = null;
      int[] icons = new int[]{-1, -1, -1, -1};
      
      screen = new GameScreen(bounds, stageId, title, style);
      screen.overlayImage = Image.createImage(128, 138);
      //The current scene is drawn into the overlay's background image
      Graphics overlayGraphics = screen.overlayImage.getGraphics();
      scene.dirtyFlags |= 31;
      scene.paint(overlayGraphics);
      itemRect = new Rect(bounds);
      itemRect.moveTo(0, 0);
      (item = new MenuItem(screen, itemRect, text, icons, 4, 0, itemMode)).active = false;
      screen.addSprite(item);
      gameState = 11;
      stateStartTime = System.currentTimeMillis();
      pendingSound = 6;
      System.gc();
      return screen;
   }
   
   public final GameScreen buildInfoScene(String title, String text, Rect bounds, int stageId, char inputFlags, int itemMode) {
      MenuItem item = null;
      int limit = 10;
      GameScreen screen = null;
      if (bounds == null) {
         bounds = new Rect(scene.screen);
      }
      
      Rect itemRect = new Rect(0, 0, bounds.getWidth(), 11);
      
      screen = new GameScreen(bounds, stageId, title, 'd');
      if((inputFlags & 32) != 0)
      {
         limit = 5;
      }
      else if((inputFlags & 4) == 0 && (inputFlags & 8) != 0)
      {
         limit = 15;
      }
      
      (item = new MenuItem(screen, itemRect, text, null, 5, 0, itemMode)).maxLength = limit;
      item.options = inputFlags;
      screen.addSprite(item);
      return screen;
   }
   
   public final GameScreen buildListScene(String title, String[] items, int count, Rect bounds, int stageId, int itemKind, int itemMode) {
      MenuItem item = null;
      GameScreen screen = null;
      int[] icons = new int[]{-1, -1, -1, -1};
      
      if (bounds == null) {
         bounds = new Rect(scene.screen);
      }

      Rect baseRect = new Rect(bounds);
      Rect itemRect = new Rect(baseRect);
      
      if (stageId == -10)
      {
         screen = new GameScreen(bounds, stageId, title, 'e');
      }
      else
      {
         screen = new GameScreen(bounds, stageId, title, 'd');
      }
      
      int spacing = 0;
      
      switch (stageId)
      {
         case -10:
            icons[0] = 8;
            icons[1] = 8;
            break;
         case 13:
            spacing = 6;
            icons[1] = 12;
            itemRect = new Rect(5, 17, 5 + 80, 17 + 9);
            break;
         case 14:
            icons[1] = 12;
            itemRect = new Rect(5, 5, 5 + 85, 5 + 11);
            break;
         case 48:
         case 50:
            itemRect = new Rect(5, 0, 5 + 80, 0 + 11);
            break;
         case 72:
            icons[1] = 12;
            itemRect = new Rect(5, 0, 5 + 80, 0 + 11);
            break;
         case 74:
         case 75:
            icons[1] = 12;
            spacing = 11;
            itemRect = new Rect(0, 0, 0 + 92, 0 + 22);
            break;
         default:
            itemRect = new Rect(5, 0, 5 + 80, 0 + 11);
            new Rect(0, 106, 128, 117);
            break;
      }
      
      for (int index = 0; index < count; ++index)
      {
         if (itemKind == 6)
         {
            itemRect = new Rect(menuX[index], menuY[index], menuX[index] + images[icons[0]].getWidth(), menuY[index] + images[icons[0]].getHeight() + 1);
            item = new MenuItem(screen, itemRect, items[index], icons, 6, 1, 4);
         } 
         else if (itemKind == 9)
         {
            if (stageId == 74 || stageId == 75)
            {
               //The first character of each entry selects the icon shown with it
               byte iconIndex = (byte)Integer.valueOf(items[index].substring(0, 1)).intValue();
               icons[3] = iconIndex < 8 ? 41 + iconIndex : -1;
               item = new MenuItem(screen, itemRect, "           " + items[index].substring(1), icons, 9, 1, 4);
            }
            else if (stageId == 50)
            {
               item = new MenuItem(screen, itemRect, items[index], icons, 9, 1, 1);
            }
            else
            {
               item = new MenuItem(screen, itemRect, items[index], icons, 9, 1, 4);
            }
            
            itemRect.move(0, itemRect.getHeight() + spacing);
         }
         
         screen.addSprite(item);
      }
      
      return screen;
   }
   
   public static final void playSound(int track) {
      if (!soundOn) {
         return;
      }
      
      sound.playTrack(track);
   }
   
   public final void initResources() {
      scene = null;
      System.gc();
      
      profileNames = new String[3];
      
      if (hasSaveData())
      {
         loadRecord(1);
      }
      else
      {
         musicOn = true;
      }
      
      try {
         long offset = 0L;

         imageCount = 48;
         sound = new MidiStream("/snd");
         
         textResourcePath = new String("/txt.d");
         textStream = textResourcePath.getClass().getResourceAsStream(textResourcePath);
         //The text file starts with a magic number and the number of records
         int value = textStream.read() & 255;
         value += (textStream.read() & 255) << 8;
         value += (textStream.read() & 255) << 16;
         value += (textStream.read() & 255) << 24;
         offset += 4L;
         if (value != -1377724576)
         {
            gameState = 255;
         }
         else
         {
            textRecordCount = textStream.read() & 255;
            textRecordCount += (textStream.read() & 255) << 8;
            textRecordCount += (textStream.read() & 255) << 16;
            textRecordCount += (textStream.read() & 255) << 24;
            offset += 4L;
            textOffsetsTable = new long[48];
            
            //The first 48 records are only indexed here and read later on demand
            for (int record = 0; record < 48; ++record) 
            {
               textOffsetsTable[record] = offset;
               value = textStream.read() & 255;
               value += (textStream.read() & 255) << 8;
               
               if (textStream.skip(value) != value)
               {
                  gameState = 255;
               }

               offset += value + 2;
            }
            
            //The remaining records hold strings separated by '&'
            strings = new String[textRecordCount - 48][];
            String[] parts = new String[12];

            for (int record = 0; record < textRecordCount - 48; ++record)
            {
               int length = textStream.read() & 255;
               length += (textStream.read() & 255) << 8;
               byte[] data = new byte[length];
   
               new DataInputStream(textStream).readFully(data);
               String line = new String(data);
               int separator = 0;
               int start = 0;
               int partCount = 0;

               do
               {
                  if ((separator = line.indexOf('&', start)) == -1) 
                  {
                     parts[partCount++] = new String(line.substring(start, line.length()));
                  }
                  else 
                  {
                     parts[partCount++] = new String(line.substring(start, separator));
                     start = separator + 1;
                  }
               } while(separator != -1);

               strings[record] = new String[partCount];

               for(int part = 0; part < partCount; ++part)
               {
                  strings[record][part] = new String(parts[part]);
               }
            }

            System.gc();
         }

         textStream.close();
         textStream = null;
         System.gc();
         profileDate = strings[0][0];
         profileTime = strings[1][0];
         partnerDate = strings[0][0];
         partnerTime = strings[1][0];
         loadImages();
         loadTables();
         buildCharTables();
      } catch (Exception e) {
      }
      System.gc();
   }

   public static final void loadImages() {
      try {
         InputStream stream = gfxResourcePath.getClass().getResourceAsStream(gfxResourcePath);
         stream.skip(gfxDataStart);

         for (int index = 0; index < imageCount; ++index) {
            if (images[index] == null) {
               byte[] data = new byte[gfxSizes[index]];
               new DataInputStream(stream).readFully(data, 0, gfxSizes[index]);
               images[index] = Image.createImage(data, 0, gfxSizes[index]);
            } else {
               stream.skip(gfxSizes[index]);
            }
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         return;
      }
   }

   public static final void loadImage(int imageIndex) {
      try {
         InputStream stream = gfxResourcePath.getClass().getResourceAsStream(gfxResourcePath);
         stream.skip(gfxDataStart);

         for (int index = 0; index < 48; ++index) {
            if (imageIndex != index) {
               stream.skip(gfxSizes[index]);
            } else {
               byte[] data = new byte[gfxSizes[index]];
               new DataInputStream(stream).readFully(data, 0, gfxSizes[index]);
               images[index] = Image.createImage(data, 0, gfxSizes[index]);
               break;
            }
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         return;
      }
   }

   public static final int easeValue(int value, long progress) {
      if (progress >= 100L) {
         return value;
      }

      int step = (int)(easeSteps * (progress & 255L) / 100L);
      int factor = easeTable[step];
      return value * factor / 100;
   }
   
   public final Rect interpolateRect(Rect from, Rect to, long progress) {
      Rect result = new Rect(0, 0, 0, 0);
      
      if (progress >= 100)
      {
         return to;
      }
      
      int step = easeSteps * (int)progress / 100;
      
      result.left = from.left + (to.left - from.left) * easeTable[step] / 100;
      result.top = from.top + (to.top - from.top) * easeTable[step] / 100;
      result.right = from.right + (to.right - from.right) * easeTable[step] / 100;
      result.bottom = from.bottom + (to.bottom - from.bottom) * easeTable[step] / 100;
      return result;
   }

   public final String readText(int index) {
      String text = null;
      textStream = textResourcePath.getClass().getResourceAsStream(textResourcePath);

      try {
         if (textStream.skip(textOffsetsTable[index]) != textOffsetsTable[index])
         {
            gameState = 255;
         }

         int length = textStream.read() & 255;
         length += (textStream.read() & 255) << 8;

         byte[] data = new byte[length];
         new DataInputStream(textStream).readFully(data);
         text = new String(data);
         System.gc();
         textStream.close();
         textStream = null;
      } catch (Exception e) {
         gameState = 255;
      }

      System.gc();
      return text;
   }
   
   public static final void loadTables() {
      try
      {
         String path;
         InputStream stream = (path = new String("/nb.d")).getClass().getResourceAsStream(path);
         int value = stream.read() & 255;
         value += (stream.read() & 255) << 8;
         value += (stream.read() & 255) << 16;
         value += (stream.read() & 255) << 24;

         if (value != -1377724576)
         {
            gameState = 255;
         }
         else
         {
            int tableCount = stream.read() & 255;
            tableCount += (stream.read() & 255) << 8;
            tableCount += (stream.read() & 255) << 16;
            tableCount += (stream.read() & 255) << 24;
            tables = new int[tableCount][][][];

            for (int table = 0; table < tableCount; ++table)
            {
               stream.read();
               stream.read();
               int blockCount = stream.read() & 255;
               //Block 0 holds the block count, the row count and each block's column count
               tables[table] = new int[blockCount + 1][][];
               tables[table][0] = new int[2][blockCount + 1];
               tables[table][0][0][0] = blockCount;
               tables[table][0][0][1] = stream.read() & 255;

               for (int block = 0; block < blockCount; ++block)
               {
                  tables[table][0][1][block] = stream.read() & 255;
               }

               for (int block = 1; block <= blockCount; ++block)
               {
                  tables[table][block] = new int[tables[table][0][0][1]][tables[table][0][1][block - 1]];

                  for (int row = 0; row < tables[table][0][0][1]; ++row)
                  {
                     for (int column = 0; column < tables[table][0][1][block - 1]; ++column)
                     {
                        tables[table][block][row][column] = stream.read() & 255;
                     }
                  }
               }
            }
         }

         stream.close();
         System.gc();
      }
      catch (Exception e)
      {
         return;
      }
   }
   
   public static final void buildCharTables()
   {
      imageIndexMap[0] = new int[2];
      imageIndexMap[0][0] = 0;
      imageIndexMap[0][1] = 1;
      imageIndexMap[1] = new int[2];
      imageIndexMap[1][0] = 2;
      imageIndexMap[1][1] = 3;
      imageIndexMap[2] = new int[2];
      imageIndexMap[2][0] = 4;
      imageIndexMap[2][1] = 5;

      for (int font = 0; font < 3; ++font)
      {
         glyphCounts[font] = font == 0 ? 76 : 73;
         charWidths[font] = new byte[glyphCounts[font]];
         charOffsets[font] = new short[glyphCounts[font]];

         for (int index = 0; index < glyphCounts[font]; ++index)
         {
            charWidths[font][index] = (byte)tables[4][1][font][index];
         }

         short offset = 0;

         //Characters after index 36 start over in the font's second image
         for (int index = 0; index < charWidths[font].length; ++index)
         {
            charOffsets[font][index] = offset;

            if (index == 36)
            {
               offset = 0;
            }
            else
            {
               offset += charWidths[font][index];
            }
         }
      }
   }

   private static final int charIndex(char c)
   {
      if (c >= '1' && c <= '9')
      {
         return c - '1' + 52;
      }
      else if (c >= 'A' && c <= 'Z')
      {
         return c - 'A' + 26;
      }
      else if (c >= 'a' && c <= 'z')
      {
         return c - 'a';
      }
      else
      {
         for (int index = 0; index < strings[60][0].length(); ++index)
         {
            if (strings[60][0].charAt(index) == c)
            {
               return 61 + index;
            }
         }

         return -1;
      }
   }

   public static final int textWidth(String text, int font)
   {
      int width = 0;

      for (int index = 0; index < text.length(); ++index)
      {
         char c;
         if ((c = text.charAt(index)) == ' ')
         {
            width += 2;
         }
         else if (charIndex(c) != -1)
         {
            width += charWidths[font][charIndex(c)] - charSpacing[font];
         }
      }

      return width;
   }

   private static final int imageGroup(int index)
   {
      if (index <= 36)
      {
         return 0;
      }
      else
      {
         return 1;
      }
   }
   
   private static final int drawChar(char c, int x, int y, Graphics graphics, int font) {
      int index;
      if ((index = charIndex(c)) > -1) {
         byte width = charWidths[font][index];
         int group = imageGroup(index);
         graphics.setClip(x, y, charWidths[font][index], 11);
         graphics.drawImage(images[imageIndexMap[font][group]], x - charOffsets[font][index], y, 20);
         return width - charSpacing[font];
      } else {
         graphics.setColor(16711680);
         graphics.fillRect(x, y, 5, 8);
         return 5;
      }
   }

   public static final void drawText(String text, int x, int y, Graphics graphics, int font) {
      int offset = 0;

      for (int index = 0; index < text.length(); ++index) {
         char c;
         if ((c = text.charAt(index)) == ' ') {
            offset += 2;
         } else {
            offset += drawChar(c, x + offset - textOffsets[font], y, graphics, font);
         }
      }
   }

   public final byte findSign(byte sign, String time, String date)
   {
      short hour = (short)Integer.valueOf(time.substring(0, 2)).intValue();
      byte day = (byte)Integer.valueOf(date.substring(0, 2)).intValue();
      byte month = (byte)Integer.valueOf(date.substring(3, 5)).intValue();
      
      //From 1976 on, times from April to September are taken back by one hour
      if (Integer.valueOf(date.substring(6, 10)).intValue() >= 1976 && month > 3 && month < 10 && --hour < 0)
      {
         hour += 24;
         if (sign > 0 && day == cuspDays[sign - 1] + 1 && month == sign + 3)
         {
            sign--;
         }
      }
      
      short hourTenths = (short)(hour * 10);
      short clock = (short)(hourTenths + (short)(Integer.valueOf(time.substring(3, 5)).intValue() / 10));
      short end = (short)tables[2][1][sign][0];

      for (byte step = 0; step < 12; step++)
      {
         short start = end;
         end = (short)(step != 11 ? tables[2][1][sign][step + 1] : tables[2][1][sign][0]);

         if (start < end)
         {
            if (clock >= start && clock < end)
            {
               return (byte)((step + sign) % 12);
            }
         }
         else if (clock >= start || clock < end)
         {
            return (byte)((step + sign) % 12);
         }
      }

      return -1;
   }

   public final byte getSignIndex(String date)
   {
      byte day = (byte)Integer.valueOf(date.substring(0, 2)).intValue();
      byte sign;
      if ((sign = (byte)(Integer.valueOf(date.substring(3, 5)).intValue() - 4)) < 0)
      {
         sign += 12;
      }

      if (day > cuspDays[sign])
      {
         ++sign;
      }

      if (sign == 12)
      {
         sign = 0;
      }

      return sign;
   }

   public static final boolean hasSaveData() {
      try {
         RecordStore store = RecordStore.openRecordStore("AMAAstroLove", true);
         if (store.getNumRecords() < 34) {
            store.closeRecordStore();
            System.gc();
            return false;
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      return true;
   }

   public static final void saveAllRecords() {
      for (int record = 1; record <= 34; ++record) {
         saveRecord(record);
      }

      System.gc();
   }

   public static final void loadRecord(int record) {
      try {
         RecordStore store = RecordStore.openRecordStore("AMAAstroLove", true);
         store.getNumRecords();
         store.enumerateRecords(null, null, false);
         ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(record));
         DataInputStream input = new DataInputStream(byteStream);
         if (record == 1) {
            soundOn = input.readBoolean();
            musicOn = input.readBoolean();
         } else if (record > 1 && record <= 4) {
            profileName = new String(input.readUTF());
            profileDate = new String(input.readUTF());
            profileTime = new String(input.readUTF());
         } else if (record > 4) {
            savedPartnerName = input.readUTF();
            savedPartnerDate = input.readUTF();
            savedPartnerTime = input.readUTF();
            savedPartnerPhone = input.readUTF();
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      System.gc();
   }

   public static final void saveRecord(int record) {
      try {
         RecordStore store = RecordStore.openRecordStore("AMAAstroLove", true);
         int recordCount = store.getNumRecords();
         store.enumerateRecords(null, null, false);
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);
         if (record == 1) {
            output.writeBoolean(soundOn);
            output.writeBoolean(musicOn);
            output.writeByte('A');
         } else if (record > 1 && record <= 4) {
            output.writeUTF(profileName);
            output.writeUTF(profileDate);
            output.writeUTF(profileTime);
         } else if (record > 4) {
            output.writeUTF(partnerName);
            output.writeUTF(partnerDate);
            output.writeUTF(partnerTime);
            output.writeUTF(partnerPhone);
         }

         byte[] data = byteStream.toByteArray();
         if (record <= recordCount) {
            store.setRecord(record, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      System.gc();
   }

   public static final boolean enterState(int state, int flags)
   {
      gameState = 10;
      stateStartTime = System.currentTimeMillis();
      scene.dirtyFlags |= 255;

      if (state == 0)
      {
         nextState = -199;
      }
      else
      {
         nextState = state;
      }

      if (flags == 0)
      {
         return false;
      }

      scene.variant = 0;
      currentRect = new Rect(scene.screen);

      if ((flags & 32) != 0)
      {
         targetRect = new Rect(currentRect);
         stateStartTime -= 600L;
      }
      
      if ((flags & 8) != 0)
      {
         pendingSound = 6;
         targetRect = new Rect(bottomPanel);
         scene.variant = 1;
      }

      if ((flags & 4) != 0)
      {
         pendingSound = 5;
         targetRect = new Rect(middlePanel);
         nextState = -199;
         scene.variant = 1;
         return false;
      }
      
      if ((flags & 64) != 0)
      {
         pendingSound = 6;
         targetRect = new Rect(middlePanel);
      }

      if ((flags & 1) != 0)
      {
         pendingSound = 5;
         targetRect = new Rect(topPanel);
      }

      if ((flags & 16) != 0)
      {
         pendingSound = 5;
         targetRect = new Rect(currentRect.left + 14, menuY[selectedMenuIndex] + 14, currentRect.right + 14, menuY[selectedMenuIndex] + 14);
      }

      System.gc();
      return true;
   }

   public final void drawLoadingBar(Graphics graphics)
   {
      int width = textWidth(loadingText, 2);
      graphics.setColor(4208);
      graphics.fillRect((128 - width) / 2 - 2, 125, width + 4, 15);
      graphics.setColor(2109584);
      graphics.drawRect((128 - width) / 2 - 2, 125, width + 4, 15);
      drawText(loadingText, (128 - width) / 2, 127, graphics, 2);
   }
   
   public final void renderState(Graphics graphics)
   {
      if (sound != null)
      {
         sound.resumePending();
      }

      switch (gameState)
      {
      case -1:
      {
         graphics.setClip(0, 1, 128, 148);
         graphics.drawImage(images[7], 0, 0, 0);
         
         if (animOffset < 200)
         {
            animOffset += 10;
         }
         else
         {
            animOffset = 0;
         }

         if (animOffset < 0)
         {
            animOffset = 0;
         }
         
         if (animOffset <= 100)
         {
            animation = (byte)easeValue(7, animOffset);
         }
         else
         {
            animation = (byte)easeValue(7, 200 - animOffset);
         }
         
         graphics.drawRegion(images[39], 0, 0, 5, 3, 1, 3, 149 - animation - 3, 36);
         long delay = 9000L;
         
         if (!soundOn)
         {
            delay = 4000L;
         }
         
         if (System.currentTimeMillis() <= stateStartTime + delay && pressedKeys == 0)
         {
            break;
         }
         
         if (musicOn)
         {
            scene = buildTextScene("", readText(6), topPanel, 1, 21, 'd');
         }
         else
         {
            scene = buildTextScene("", readText(0), topPanel, 1, 22, 'e');
         }
         
         enterState(0, 64);
         scene.update();
         stateStartTime = System.currentTimeMillis();
         scene.dirtyFlags |= 255;
         break;
      }
      case 0:
         if (scene != null)
         {
            boolean handled = false;
            int result;

            if (actionLocked)
            {
               result = cachedResult;
            }
            else
            {
               result = scene.resolveAction(pressedKeys);
            }
            
            //Saving takes a while, so the loading bar is drawn first and the action handled next frame
            if (result == 2 && scene.stageId == 21 && !actionLocked)
            {
               actionLocked = true;
               cachedResult = result;
               drawLoadingBar(graphics);
               return;
            }

            if (result == 2)
            {
               int index = scene.findActiveIndex();
               
               switch (scene.stageId)
               {
               case -10:
                  pendingSound = 6;
                  selectedMenuIndex = index;
                  switch (index)
                  {
                  case 0:
                     if (scene != null)
                     {
                        scene.clearSprites();
                     }

                     targetRect = new Rect(middlePanel.left, menuY[index] + 14, middlePanel.right, menuY[index] + 14 + 40);
                     currentRect = new Rect(middlePanel.left, menuY[index] + 14, middlePanel.right, menuY[index] + 14);
                     
                     for (int slot = 2; slot <= 4; ++slot)
                     {
                        loadRecord(slot);
                        
                        if (profileName.compareTo("#") != 0)
                        {
                           profileNames[slot - 2] = new String(profileName);
                        }
                        else
                        {
                           profileNames[slot - 2] = new String(strings[2][0]);
                        }
                     }

                     scene = buildListScene(strings[53][index], profileNames, 3, currentRect, 14, 9, 4);
                     enterState(0, 0);
                     break;
                  case 1:
                     if (scene != null)
                     {
                        scene.clearSprites();
                     }

                     targetRect = new Rect(middlePanel.left, menuY[index] + 14 - 20, middlePanel.right, menuY[index] + 14 + 45);
                     currentRect = new Rect(middlePanel.left, menuY[index] + 14, middlePanel.right, menuY[index] + 14);
                     scene = buildListScene(strings[53][index], strings[54], 2, currentRect, 13, 9, 4);
                     
                     if (!soundOn)
                     {
                        scene.sprites[0].setText(strings[54][2]);
                     }

                     enterState(0, 0);
                     break;
                  case 2:
                     if (scene != null)
                     {
                        scene.clearSprites();
                     }

                     targetRect = new Rect(middlePanel.left, 16, middlePanel.right, 124);
                     currentRect = new Rect(middlePanel.left, menuY[index] + 14, middlePanel.right, menuY[index] + 14);
                     scene = buildTextScene(strings[53][index], readText(1), currentRect, 1, 11, 'h');
                     enterState(0, 0);
                     break;
                  case 3:
                     if (scene != null)
                     {
                        scene.clearSprites();
                     }

                     targetRect = new Rect(middlePanel.left, 16, middlePanel.right, 124);
                     currentRect = new Rect(middlePanel.left, menuY[index] + 14, middlePanel.right, menuY[index] + 14);
                     scene = buildTextScene(strings[53][index], readText(7), currentRect, 1, 12, 'h');
                     enterState(0, 0);
                     break;
                  case 4:
                     targetRect = new Rect(middlePanel.left, 30, middlePanel.right, 70);
                     currentRect = new Rect(middlePanel.left, 50, middlePanel.right, 50);
                     overlayScene = buildImageScene("", strings[30][0], currentRect, 1, 152, 'd', graphics);
                     handled = true;
                     break;
                  default:
                     break;
                  }

                  break;
               case 13:
                  handled = true;
                  switch (index)
                  {
                  case 0:
                     soundOn = !soundOn;
                     pendingSound = 7;
                     scene.sprites[scene.findActiveIndex()].setText(strings[54][soundOn ? 0 : 2]);
                     scene.dirtyFlags |= 6;
                     break;
                  case 1:
                     targetRect = new Rect(middlePanel.left, 40, middlePanel.right, 75);
                     currentRect = new Rect(middlePanel.left, 60, middlePanel.right, 60);
                     overlayScene = buildImageScene("", strings[31][0], currentRect, 1, 153, 'd', graphics);
                     break;
                  default:
                     break;
                  }
                  break;
               case 14:
                  currentRect = new Rect(scene.screen);
                  targetRect = new Rect(menuX[0], menuY[0] + 14, menuX[0] + 90, menuY[0] + 14);
                  
                  if (profileNames[index].compareTo(strings[2][0]) != 0)
                  {
                     loadRecord(2 + index);
                     profileSign = getSignIndex(profileDate);
                     profileAscendant = findSign(profileSign, profileTime, profileDate);
                  }
                  else
                  {
                     profileSign = -1;
                     profileAscendant = -1;
                  }

                  profileSlot = (byte)index;
                  enterState(48, 0);
                  handled = true;
                  pendingSound = 5;
                  break;
               case 20:
                  soundOn = true;
                  saveRecord(1);
                  handled = enterState(22, 1);
                  break;
               case 21:
                  musicOn = false;
                  saveAllRecords();
                  handled = enterState(20, 1);
                  break;
               case 22:
                  scene.clearSprites();
                  scene = buildListScene("", strings[53], 5, fullScreen, -10, 6, 4);
                  break;
               case 50:
                  currentRect = new Rect(middlePanel.left, 106, middlePanel.right, 194);
                  selectedMenuIndex = index;
                  actionLocked = false;
                  switch (index)
                  {
                  case 0:
                     compatibilityMode = false;
                     partnerName = new String("");
                     partnerDate = new String(strings[0][0]);
                     partnerTime = new String(strings[1][0]);
                     partnerPhone = new String("");
                     scene.clearSprites();
                     scene = buildInfoScene(strings[9][0], strings[0][0], null, 52, '\u0004', 1);
                     scene.update();
                     targetRect = new Rect(middlePanel.left, 31, middlePanel.right, 86);
                     currentRect = new Rect(middlePanel.left, 65, middlePanel.right, 65);
                     scene.sprites[0].setEditing(false);
                     overlayScene = buildImageScene("", readText(2), currentRect, 1, 174, 'e', graphics);
                     break;
                  case 1:
                     skipIntro = false;

                     if (scene != null)
                     {
                        scene.clearSprites();
                     }

                     scene = buildListScene(strings[25][0], strings[56], 12, null, 72, 9, 4);
                     enterState(0, 4);
                     break;
                  case 2:
                     skipIntro = true;
                     scene.clearSprites();
                     pendingChoice = profileSign;
                     scene = buildTextScene("", null, null, 4, 77, 'd');
                     enterState(0, 4);
                     break;
                  case 3:
                     compatibilityMode = true;
                     scene.clearSprites();
                     partnerEntries = new String[10];

                     for (int entry = 0; entry < 10; ++entry)
                     {
                        loadRecord(5 + profileSlot * 10 + entry);
                        
                        if (savedPartnerName.compareTo("#") == 0)
                        {
                           partnerEntries[entry] = new String("9" + strings[3][0]);
                        }
                        else
                        {
                           signLevel = (byte)tables[3][1][profileSign][partnerSign = getSignIndex(savedPartnerDate)];
                           partnerEntries[entry] = new String("" + signLevel + savedPartnerName);
                        }
                     }

                     scene = buildListScene("201/10", partnerEntries, 10, null, 74, 9, 4);
                     enterState(0, 4);
                     break;
                  case 4:
                     targetRect = new Rect(middlePanel.left, 33, middlePanel.right, 95);
                     currentRect = new Rect(middlePanel.left, 60, middlePanel.right, 60);
                     overlayScene = buildImageScene("", strings[21][0] + profileName + "?", currentRect, 1, 154, 'd', graphics);
                     selectedMenuIndex = -1;
                     handled = true;
                     break;
                  default:
                     handled = true;
                     break;
                  }

                  break;
               case 52:
                  if (scene.sprites[0].isValidDate())
                  {
                     targetRect = new Rect(middlePanel.left, 60, middlePanel.right, 85);
                     currentRect = new Rect(middlePanel.left, 75, middlePanel.right, 75);
                     overlayScene = buildImageScene("", strings[34][0], currentRect, 1, 155, 'e', graphics);
                     handled = true;
                  }
                  else
                  {
                     partnerDate = new String(scene.sprites[0].getText());
                     partnerSign = pendingChoice = getSignIndex(partnerDate);
                     signLevel = (byte)tables[3][1][profileSign][partnerSign];
                     scene = buildTextScene(strings[11][0], "", null, 1, 69, 'h');
                     nextState = 53;
                     gameState = 12;
                     pendingSound = 0;
                     stateStartTime = System.currentTimeMillis();
                     animation = 0;
                  }

                  break;
               case 53:
                  if (scene.sprites[0].isValidTime())
                  {
                     partnerTime = new String("");
                     partnerAscendant = -1;
                     ascendantLevel = -1;
                     targetRect = new Rect(middlePanel.left, 19, middlePanel.right, 85);
                     currentRect = new Rect(middlePanel.left, 65, middlePanel.right, 65);
                     overlayScene = buildImageScene("", readText(4), currentRect, 1, 172, 'd', graphics);
                     handled = true;
                  }
                  else
                  {
                     partnerTime = new String(scene.sprites[0].getText());
                     pendingChoice = findSign(partnerSign, partnerTime, partnerDate);
                     partnerAscendant = pendingChoice;
                     ascendantLevel = partnerAscendant >= 0 ? (byte)tables[3][1][profileAscendant][partnerAscendant] : (byte)-1;
                     scene = buildTextScene(strings[12][0], "", null, 1, 69, 'i');
                     nextState = 172;
                     gameState = 12;
                     stateStartTime = System.currentTimeMillis();
                     animation = 0;
                     pendingSound = 0;
                  }

                  break;
               case 55:
               {
                  profileName = scene.sprites[0].getText().trim();
                  targetRect = new Rect(middlePanel.left, 31, middlePanel.right, 86);
                  currentRect = new Rect(middlePanel.left, 65, middlePanel.right, 65);

                  if (profileName.length() == 0)
                  {
                     overlayScene = buildImageScene("", strings[32][0], currentRect, 1, 155, 'e', graphics);
                  }
                  else
                  {
                     //Capitalize the first letter of each word
                     profileName = new String(profileName.substring(0, 1).toUpperCase() + profileName.substring(1));
                     for (int pos = 0; pos < profileName.length(); ++pos)
                     {
                        if (profileName.charAt(pos) == ' ' && profileName.length() > pos + 1)
                        {
                           profileName = new String(profileName.substring(0, pos + 1) + profileName.substring(pos + 1, pos + 2).toUpperCase() + (profileName.length() > pos + 2 ? profileName.substring(pos + 2) : ""));
                        }
                     }

                     int match = 0;

                     while (profileNames[match].toLowerCase().compareTo(profileName.toLowerCase()) != 0 || match == profileSlot)
                     {
                        ++match;

                        if (match >= 3)
                        {
                           break;
                        }
                     }

                     if (match < 3)
                     {
                        overlayScene = buildImageScene("", strings[33][0], currentRect, 1, 155, 'e', graphics);
                     }
                     else
                     {
                        scene.clearSprites();
                        scene = buildInfoScene(strings[4][0], strings[0][0], bottomPanel, 56, '\u0004', 1);
                        scene.update();
                        scene.sprites[0].setEditing(true);
                     }
                  }

                  break;
               }
               case 56:
                  if (scene.sprites[0].isValidDate())
                  {
                     targetRect = new Rect(middlePanel.left, 60, middlePanel.right, 85);
                     currentRect = new Rect(middlePanel.left, 75, middlePanel.right, 75);
                     overlayScene = buildImageScene("", strings[34][0], currentRect, 1, 155, 'e', graphics);
                     handled = true;
                  }
                  else
                  {
                     profileDate = new String(scene.sprites[0].getText());
                     pendingChoice = getSignIndex(profileDate);
                     profileSign = pendingChoice;
                     scene = buildTextScene(strings[6][0], "", null, 1, 69, 'i');
                     nextState = 57;
                     gameState = 12;
                     stateStartTime = System.currentTimeMillis();
                     animation = 0;
                     pendingSound = 0;
                  }

                  break;
               case 57:
                  if (scene.sprites[0].isValidTime())
                  {
                     targetRect = new Rect(middlePanel.left, 57, middlePanel.right, 85);
                     currentRect = new Rect(middlePanel.left, 75, middlePanel.right, 75);
                     overlayScene = buildImageScene("", strings[35][0], currentRect, 1, 156, 'e', graphics);
                     handled = true;
                  }
                  else
                  {
                     profileTime = new String(scene.sprites[0].getText());
                     saveRecord(2 + profileSlot);
                     pendingChoice = findSign(profileSign, profileTime, profileDate);
                     profileAscendant = pendingChoice;
                     scene = buildTextScene(strings[7][0], "", null, 1, 69, 'i');
                     nextState = 77;
                     gameState = 12;
                     stateStartTime = System.currentTimeMillis();
                     animation = 0;
                     pendingSound = 0;
                  }

                  break;
               case 70:
                  handled = enterState(71, 1);
                  break;
               case 71:
                  if (compatibilityMode)
                  {
                     handled = enterState(50, 8);
                  }
                  else
                  {
                     handled = enterState(75, 1);
                  }

                  break;
               case 72:
                  pendingChoice = (byte)scene.findActiveIndex();
                  handled = enterState(73, 1);
                  break;
               case 73:
                  handled = enterState(50, 8);
                  break;
               case 74:
                  if (scene.sprites[index].getText().substring(11).toLowerCase().compareTo(strings[3][0]) == 0)
                  {
                     handled = true;
                     pendingSound = 8;
                  }
                  else
                  {
                     partnerSlot = (byte)scene.findActiveIndex();
                     handled = enterState(76, 1);
                  }

                  break;
               case 75:
                  partnerSlot = (byte)index;
                  partnerName = "";

                  if (scene.sprites[index].getText().substring(11).toLowerCase().compareTo(strings[3][0]) == 0)
                  {
                     handled = enterState(79, 1);
                  }
                  else
                  {
                     targetRect = new Rect(middlePanel.left, 33, middlePanel.right, 75);
                     currentRect = new Rect(middlePanel.left, 60, middlePanel.right, 60);
                     overlayScene = buildImageScene("", strings[36][0], currentRect, 1, 158, 'd', graphics);
                     handled = true;
                  }

                  break;
               case 76:
                  handled = enterState(70, 1);
                  break;
               case 77:
                  pendingChoice = profileSign;
                  handled = enterState(73, 1);
                  break;
               case 78:
                  partnerPhone = new String(scene.sprites[0].getText());
                  saveRecord(5 + profileSlot * 10 + partnerSlot);
                  targetRect = new Rect(middlePanel.left, 45, middlePanel.right, 89);
                  currentRect = new Rect(middlePanel.left, 65, middlePanel.right, 65);
                  overlayScene = buildImageScene("", strings[37][0], currentRect, 1, 171, 'e', graphics);
                  break;
               case 79:
               {
                  partnerName = scene.sprites[0].getText().trim();
                  targetRect = new Rect(middlePanel.left, 50, middlePanel.right, 102);
                  currentRect = new Rect(middlePanel.left, 80, middlePanel.right, 80);

                  if (partnerName.length() == 0)
                  {
                     overlayScene = buildImageScene("", strings[32][0], currentRect, 1, 155, 'e', graphics);
                  }
                  else
                  {
                     //Capitalize the first letter of each word
                     partnerName = new String(partnerName.substring(0, 1).toUpperCase() + partnerName.substring(1));
                     for (int pos = 0; pos < partnerName.length(); ++pos)
                     {
                        if (partnerName.charAt(pos) == ' ' && partnerName.length() > pos + 1)
                        {
                           partnerName = new String(partnerName.substring(0, pos + 1) + partnerName.substring(pos + 1, pos + 2).toUpperCase() + (partnerName.length() > pos + 2 ? partnerName.substring(pos + 2) : ""));
                        }
                     }

                     int match = 0;

                     while (partnerEntries[match].substring(1).compareTo(partnerName) != 0 || match == partnerSlot)
                     {
                        ++match;

                        if (match >= 10)
                        {
                           break;
                        }
                     }

                     if (match >= 10)
                     {
                        enterState(78, 1);
                     }
                     else
                     {
                        targetRect = new Rect(middlePanel.left, 65, middlePanel.right, 115);
                        overlayScene = buildImageScene("", strings[33][0], currentRect, 1, 155, 'e', graphics);
                     }

                     handled = true;
                  }

                  break;
               }
               default:
                  break;
               }

               if (!handled)
               {
                  scene.update();
                  scene.dirtyFlags = 255;
                  stateStartTime = System.currentTimeMillis();
               }
            }
            else if (result == 1)
            {
               switch (scene.stageId)
               {
               case 11:
                  handled = enterState(-10, 16);
                  break;
               case 12:
                  handled = enterState(-10, 16);
                  break;
               case 13:
                  saveRecord(1);
                  handled = enterState(-10, 16);
                  break;
               case 14:
                  handled = enterState(-10, 16);
                  break;
               case 20:
                  soundOn = false;
                  saveRecord(1);
                  handled = enterState(22, 1);
                  break;
               case 21:
                  gameState = 255;
                  break;
               case 50:
               case 55:
                  if (scene != null)
                  {
                     scene.clearSprites();
                  }

                  currentRect = new Rect(bottomPanel);
                  targetRect = new Rect(currentRect);
                  targetRect.move(-128, 0);
                  scene.stageId = 49;
                  gameState = 10;
                  stateStartTime = System.currentTimeMillis();
                  nextState = -10;
                  break;
               case 52:
                  scene.clearSprites();
                  scene = buildListScene("", strings[55], 5, null, 50, 9, 1);
                  break;
               case 53:
                  scene.clearSprites();
                  scene = buildInfoScene(strings[9][0], partnerDate, null, 52, '\u0004', 1);
                  scene.update();
                  scene.sprites[0].setEditing(true);
                  handled = true;
                  break;
               case 56:
                  scene.clearSprites();
                  scene = buildInfoScene(strings[8][0], profileName.toLowerCase(), null, 55, '\u0002', 1);
                  scene.update();
                  scene.sprites[0].maxLength = 10;
                  scene.sprites[0].setEditing(true);
                  handled = true;
                  break;
               case 57:
                  scene.clearSprites();
                  scene = buildInfoScene(strings[4][0], profileDate, null, 56, '\u0004', 1);
                  scene.update();
                  scene.sprites[0].setEditing(true);
                  handled = true;
                  break;
               case 70:
                  if (compatibilityMode)
                  {
                     handled = enterState(76, 1);
                  }
                  else
                  {
                     targetRect = new Rect(middlePanel.left, 38, middlePanel.right, 75);
                     currentRect = new Rect(middlePanel.left, 60, middlePanel.right, 60);
                     overlayScene = buildImageScene("", strings[14][0], currentRect, 1, 157, 'd', graphics);
                     handled = true;
                  }

                  break;
               case 71:
                  handled = enterState(70, 1);
                  break;
               case 72:
               case 74:
               case 75:
                  handled = enterState(50, 8);
                  break;
               case 73:
                  handled = enterState(skipIntro ? 77 : 72, 1);
                  break;
               case 76:
                  handled = enterState(74, 1);
                  break;
               case 77:
                  handled = enterState(50, 8);
                  break;
               case 78:
                  handled = enterState(79, 1);
                  break;
               case 79:
                  handled = enterState(75, 1);
                  break;
               default:
                  break;
               }

               if (scene != null && !handled)
               {
                  scene.update();
                  scene.dirtyFlags = 255;
                  stateStartTime = System.currentTimeMillis();
               }

               stateStartTime = System.currentTimeMillis();
            }

            scene.paint(graphics);
         }

         break;
      case 1:
         stateStartTime = System.currentTimeMillis();
         graphics.setClip(0, 1, 128, 148);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 128, 149);
         images = new Image[48];
         loadGfxHeader("/gfx");
         loadImage(6);
         graphics.drawImage(images[6], 10, 37, 0);
         gameState = 2;
         break;
      case 2:
         if (images[0] == null)
         {
            initResources();
         }

         if (System.currentTimeMillis() - stateStartTime > 4000L)
         {
            gameState = -1;
            stateStartTime = System.currentTimeMillis();
            pendingSound = 9;
         }
         
         break;
      case 10:
      {
         int stage = scene.stageId;
         long now = System.currentTimeMillis();
         scene.dirtyFlags |= 31;
         pendingSound = -1;
         int duration = 500;

         if (stage == 49 || stage == 48)
         {
            duration = 1000;
         }

         if (now - stateStartTime > duration)
         {
            scene.screen = targetRect;
            currentRect = new Rect(topPanel);
            targetRect = new Rect(middlePanel);
            switch (nextState)
            {
            case -10:
               scene.clearSprites();
               scene = buildListScene("", strings[53], 5, fullScreen, -10, 6, 4);
               scene.update();
               gameState = 0;
               break;
            case 20:
               targetRect = new Rect(middlePanel.left, 25, middlePanel.right, 80);
               scene = buildTextScene("", strings[58][0], topPanel, 1, 20, 'd');
               enterState(0, 0);
               pendingSound = 6;
               break;
            case 22:
               scene = buildTextScene("", readText(0), topPanel, 1, 22, 'e');
               enterState(0, 64);
               break;
            case 48:
               targetRect = new Rect(bottomPanel);
               currentRect = new Rect(targetRect);
               currentRect.move(-128, 0);
               scene.clearSprites();
               
               scene = new GameScreen(currentRect, 48, null, 'i');
               scene.update();
               nextState = profileSign < 0 ? 55 : 50;
               gameState = 10;
               stateStartTime = System.currentTimeMillis();
               break;
            case 50:
               scene.clearSprites();
               scene = buildListScene("", strings[55], 5, bottomPanel, 50, 9, 1);
               scene.update();
               scene.variant = 1;
               nextState = -199;
               gameState = 0;
               break;
            case 55:
               scene = buildInfoScene(strings[23][0], "", bottomPanel, 55, '\u0002', 1);
               scene.update();
               targetRect = new Rect(middlePanel.left, 41, middlePanel.right, 86);
               currentRect = new Rect(middlePanel.left, 65, middlePanel.right, 65);
               overlayScene = buildImageScene("", strings[24][0], currentRect, 1, 174, 'e', graphics);
               break;
            case 70:
            {
               animOffset = 20 + signLevel;
               String[] lines = new String[1];

               lines[0] = "\r\n#             " + strings[57][signLevel] + "\r\n";
               if (ascendantLevel >= 0)
               {
                  lines[0] = lines[0] + "#             " + strings[57][ascendantLevel] + "\r\n";
                  animOffset = 28 + compatibilityTable[signLevel][ascendantLevel];
               }

               lines[0] = lines[0] + "\r\n^";
               scene = buildTextScene(strings[55][0], lines[0] + readText(animOffset), null, 4, 70, 'd');
               enterState(0, 64);
               break;
            }
            case 71:
            {
               animOffset = 24 + signLevel;
               String[] lines = new String[1];

               lines[0] = "\r\n#             " + strings[57][signLevel] + "\r\n";

               if (ascendantLevel >= 0)
               {
                  lines[0] = lines[0] + "#             " + strings[57][ascendantLevel] + "\r\n";
                  animOffset = 38 + compatibilityTable[signLevel][ascendantLevel];
               }

               lines[0] = lines[0] + "\r\n^";
               scene = buildTextScene(strings[55][0], lines[0] + readText(animOffset), null, 4, 71, 'd');
               scene.update();
               enterState(0, 64);
               break;
            }
            case 72:
               scene.clearSprites();
               scene = buildListScene(strings[25][0], strings[56], 12, null, 72, 9, 4);
               scene.update();
               enterState(0, 64);
               break;
            case 73:
               scene.clearSprites();
               scene = buildTextScene("", readText(8 + pendingChoice), null, 4, 73, 'd');
               scene.update();
               enterState(0, 64);
               break;
            case 74:
               scene.clearSprites();
               partnerEntries = new String[10];

               for (int entry = 0; entry < 10; ++entry)
               {
                  loadRecord(5 + profileSlot * 10 + entry);
                  
                  if (savedPartnerName.compareTo("#") == 0)
                  {
                     partnerEntries[entry] = new String("9" + strings[3][0]);
                  }
                  else
                  {
                     signLevel = (byte)tables[3][1][profileSign][partnerSign = getSignIndex(savedPartnerDate)];
                     partnerEntries[entry] = new String("" + signLevel + savedPartnerName);
                  }
               }

               scene = buildListScene(strings[20][0] + "1/" + 10, partnerEntries, 10, currentRect, 74, 9, 4);
               scene.update();
               enterState(0, 64);
               break;
            case 75:
               scene.clearSprites();
               partnerEntries = new String[10];

               for (int entry = 0; entry < 10; ++entry)
               {
                  loadRecord(5 + profileSlot * 10 + entry);
                  
                  if (savedPartnerName.compareTo("#") == 0)
                  {
                     partnerEntries[entry] = new String("9" + strings[3][0]);
                  }
                  else
                  {
                     signLevel = (byte)tables[3][1][profileSign][partnerSign = getSignIndex(savedPartnerDate)];
                     partnerEntries[entry] = new String("" + signLevel + savedPartnerName);
                  }
               }

               scene = buildListScene(strings[26][0], partnerEntries, 10, null, 75, 9, 4);
               scene.update();
               enterState(0, 64);
               break;
            case 76:
               loadRecord(5 + partnerSlot + profileSlot * 10);
               signLevel = (byte)tables[3][1][profileSign][partnerSign = getSignIndex(savedPartnerDate)];
               partnerAscendant = savedPartnerTime.compareTo("") == 0 ? (byte)-1 : findSign(partnerSign, savedPartnerTime, savedPartnerDate);
               ascendantLevel = partnerAscendant >= 0 ? (byte)tables[3][1][profileAscendant][partnerAscendant] : (byte)-1;
               pendingChoice = partnerSign;
               scene.clearSprites();
               scene = buildTextScene("", null, currentRect, 4, 76, 'd');
               scene.update();
               enterState(0, 64);
               break;
            case 77:
               scene.clearSprites();
               scene = buildTextScene("", null, topPanel, 4, 77, 'd');
               scene.update();
               enterState(0, 64);
               break;
            case 78:
            {
               targetRect = new Rect(middlePanel.left, 23, middlePanel.right, 95);
               scene = buildInfoScene(strings[29][0], "", null, 78, '\b', 1);
               Rect labelRect = new Rect(0, 0, scene.screen.getWidth(), 33);
               MenuItem label = new MenuItem(scene, labelRect, strings[13][0], null, 4, 0, 1);
               
               scene.addSprite(label);
               scene.sprites[0].bounds.move(0, 55);
               scene.update();
               scene.sprites[0].setEditing(true);
               enterState(0, 0);
               break;
            }
            case 79:
            {
               scene.clearSprites();
               targetRect = new Rect(middlePanel.left, 23, middlePanel.right, 95);
               scene = buildInfoScene(strings[27][0], partnerName.toLowerCase(), null, 79, '\u0002', 1);
               Rect labelRect = new Rect(0, 0, scene.screen.getWidth(), 33);
               MenuItem label = new MenuItem(scene, labelRect, strings[28][0], null, 4, 0, 1);
               
               scene.addSprite(label);
               scene.sprites[0].bounds.move(0, 44);
               scene.update();
               scene.sprites[0].setEditing(true);
               enterState(0, 0);
               break;
            }
            default:
               gameState = 0;
               break;
            }

            scene.update();
            stateStartTime = System.currentTimeMillis();
            scene.dirtyFlags |= 255;
            scene.paint(graphics);
            break;
         }

         long progress = (now - stateStartTime) * 100L / duration;
         scene.screen = interpolateRect(currentRect, targetRect, progress);
         scene.dirtyFlags |= 31;
         scene.paint(graphics);
         actionLocked = false;
         break;
      }
      case 11:
      {
         System.currentTimeMillis();
         graphics.setClip(0, 0, 128, 138);
         int finished = 0;
         long now;

         if ((now = System.currentTimeMillis()) - stateStartTime <= 500L)
         {
            long progress = (now - stateStartTime) * 100L / 500L;
            overlayScene.screen = interpolateRect(currentRect, targetRect, progress);
            overlayScene.dirtyFlags |= 31;
         }
         else
         {
            overlayScene.screen = targetRect;
            overlayScene.dirtyFlags |= 255;
            finished = 1;
         }

         overlayScene.paint(graphics);

         if (finished == 0)
         {
            break;
         }

         int result;
         //Deleting all data takes a while, so the loading bar is drawn first and the action handled next frame
         if ((result = actionLocked ? cachedResult : overlayScene.resolveAction(pressedKeys)) == 2 && overlayScene.stageId == 153 && !actionLocked)
         {
            playSound(7);
            actionLocked = true;
            cachedResult = result;
            drawLoadingBar(graphics);
            return;
         }

         if (result == 2)
         {
            if (overlayScene.stageId != 153)
            {
               pendingSound = 7;
            }

            switch (overlayScene.stageId)
            {
            case 152:
               gameState = 255;
               break;
            case 153:
               profileName = "#";
               partnerName = "#";
               saveAllRecords();
               gameState = 0;
               break;
            case 154:
               profileName = "#";
               partnerName = "#";
               saveRecord(2 + profileSlot);

               for (int record = 5 + profileSlot * 10; record < 15 + profileSlot * 10; ++record)
               {
                  saveRecord(record);
               }

               scene.clearSprites();
               currentRect = new Rect(bottomPanel);
               targetRect = new Rect(currentRect);
               targetRect.move(-128, 0);
               scene.stageId = 49;
               scene.update();
               gameState = 10;
               stateStartTime = System.currentTimeMillis();
               nextState = -10;
               break;
            case 155:
            case 174:
               gameState = 0;

               if (scene.sprites[0].kind == 5)
               {
                  scene.sprites[0].setEditing(true);
               }

               break;
            case 157:
               enterState(75, 1);
               break;
            case 158:
               enterState(79, 1);
               break;
            case 171:
               compatibilityMode = true;
               enterState(74, 1);
               break;
            case 172:
               scene.clearSprites();
               scene = buildTextScene(strings[22][0], "", null, 1, 69, 'h');
               scene.update();
               nextState = 70;
               gameState = 12;
               stateStartTime = System.currentTimeMillis();
               animation = (byte)(signLevel + 1);
               pendingSound = animation;
               break;
            default:
               gameState = 0;
               break;
            }

            scene.dirtyFlags = 255;
         }
         else if (result == 1)
         {
            if (overlayScene.stageId == 157)
            {
               enterState(50, 8);
            }
            else
            {
               gameState = 0;
            }

            scene.dirtyFlags = 255;
         }

         if (gameState != 11)
         {
            overlayScene = null;
            scene.paint(graphics);
            actionLocked = false;
         }

         System.gc();
         break;
      }
      case 12:
      {
         long now = System.currentTimeMillis();
         
         scene.dirtyFlags = 255;
         scene.hintStart = now;
         scene.flashTime = now - 100L;
         scene.flashing = false;
         int elapsed = (int)(now - stateStartTime);

         //Selects the animation played here
         switch (animation)
         {
         case 0:
            if (elapsed < 2000)
            {
               scene.trailCount = 0;
               scene.intensity = elapsed * 255 / 2000;
               if (scene.intensity > 255)
               {
                  scene.intensity = 255;
               }
            }

            if (elapsed > 2000 && elapsed < 6000)
            {
               scene.sideIndex = 1;
               scene.highlighted = true;
               scene.trailCount = (elapsed - 2000) / 100;

               if (scene.trailCount > tables[1][0][1][pendingChoice])
               {
                  scene.trailCount = tables[1][0][1][pendingChoice];
               }
            }

            if (elapsed > 1000)
            {
               if (scene.markers == null)
               {
                  scene.markers = new int[40][3];
               }

               if (elapsed < 5000)
               {
                  if (scene.markCount < 38)
                  {
                     scene.markers[scene.markCount][0] = 87 + randomInt(20);
                     scene.markers[scene.markCount][1] = 90;
                     ++scene.markCount;
                  }
               }
               else
               {
                  scene.sideIndex = 1;
                  scene.highlighted = false;
                  scene.markCount -= 3;

                  if (scene.markCount < 0)
                  {
                     scene.markCount = 0;
                  }

                  scene.intensity -= 17;
                  scene.trailCount -= 2;

                  if (scene.intensity < 0)
                  {
                     scene.intensity = 0;
                  }

                  if (scene.trailCount < 0)
                  {
                     scene.trailCount = 0;
                  }
               }

               for (int marker = 0; marker < scene.markCount; ++marker)
               {
                  scene.markers[marker][0] += randomInt(4) / 2 + 2 * (scene.markers[marker][0] < 80 ? 1 : 0) - 2 * (scene.markers[marker][0] > 104 ? 1 : 0);

                  if (scene.markers[marker][1] > 55)
                  {
                     scene.markers[marker][1] -= randomInt(3) + 2;
                  }
                  else
                  {
                     scene.markers[marker][1] = 90;
                  }
               }
            }

            break;
         case 1:
            if (elapsed > 1000 && elapsed <= 4000)
            {
               scene.highlighted = true;
               scene.intensity = 0;

               if (scene.markers == null)
               {
                  scene.markers = new int[40][4];
                  scene.trailCount = 153;
               }

               scene.sideIndex = 1;

               if (scene.markCount < 38)
               {
                  scene.markers[scene.markCount][0] = 0 + randomInt(50);
                  scene.markers[scene.markCount][1] = 0 + randomInt(50);
                  scene.markers[scene.markCount][2] = randomInt(60);
                  scene.markers[scene.markCount][3] = randomInt(60);
                  ++scene.markCount;
               }
            }
            else
            {
               if (elapsed > 4000)
               {
                  ++scene.intensity;

                  if (scene.trailCount > 0)
                  {
                     --scene.trailCount;
                  }
                  else
                  {
                     scene.trailCount = 0;
                  }

                  for (int marker = 0; marker < scene.markCount; ++marker)
                  {
                     scene.markers[marker][0] += scene.markers[marker][2];
                     scene.markers[marker][1] += scene.markers[marker][3];
                     scene.markers[marker][3] -= 0;
                  }

                  scene.highlighted = false;
                  scene.sideIndex = 2;

                  if (elapsed > 5000)
                  {
                     scene.sideIndex = 1;
                  }
               }
            }

            break;
         case 2:
            if (elapsed > 1000)
            {
               if (elapsed < 2800)
               {
                  scene.sideIndex = 2;
               }
               else
               {
                  scene.sideIndex = 1;
               }

               if (scene.markers == null)
               {
                  scene.markers = new int[50][4];
               }

               scene.highlighted = true;

               if (elapsed < 5500)
               {
                  if (scene.markCount < 48)
                  {
                     scene.markers[scene.markCount][0] = 0;
                     scene.markers[scene.markCount][1] = 0;
                     scene.markers[scene.markCount][2] = randomInt(10);
                     scene.markers[scene.markCount][3] = 30 + randomInt(20);
                     ++scene.markCount;
                  }
               }
               else
               {
                  scene.sideIndex = 0;
                  scene.highlighted = false;
                  scene.markCount -= 3;

                  if (scene.markCount < 0)
                  {
                     scene.markCount = 0;
                  }
               }

               for (int marker = 0; marker < scene.markCount; ++marker)
               {
                  scene.markers[marker][0] += scene.markers[marker][2];
                  scene.markers[marker][1] -= scene.markers[marker][3];
                  scene.markers[marker][3] -= 3;

                  if (scene.markers[marker][1] > 200)
                  {
                     scene.markers[marker][0] = 0;
                     scene.markers[marker][1] = 0;
                     scene.markers[marker][2] = randomInt(10);
                     scene.markers[marker][3] = 30 + randomInt(20);
                  }
               }
            }

            break;
         case 3:
            if (elapsed < 2000)
            {
               if (scene.target == null)
               {
                  scene.sideIndex = 1;
                  scene.target = new Rect(91, 55, 91, 61);
                  currentRect = new Rect(scene.target);
                  targetRect = new Rect(scene.target);
                  targetRect.move(-100, 2);
                  targetRect.expand(200, -3);
                  scene.intensity = 0;
                  scene.trailCount = 0;
                  scene.markCount = 0;
               }
            }
            else if (elapsed < 2900)
            {
               scene.sideIndex = 2;

               if (scene.trailCount == 0)
               {
                  scene.trailCount = 1;
               }
               else
               {
                  scene.trailCount = -1;
               }

               int progress = (elapsed - 2000) * 100 / 800;

               scene.flashInterval = 0;

               if (progress > 100)
               {
                  progress = 100;
               }

               scene.target = interpolateRect(currentRect, targetRect, progress);

               scene.intensity = 255 * (100 - progress) / 100;
               if (progress < 80)
               {
                  scene.intensity += (255 - scene.intensity) / 3;
               }

               scene.highlighted = true;

               if (scene.markers == null)
               {
                  scene.markers = new int[40][4];
                  scene.markCount = 0;
               }

               if (scene.markCount < 37)
               {
                  for (int spawn = 0; spawn < 3; ++spawn)
                  {
                     scene.markers[scene.markCount][0] = randomInt(scene.target.getWidth() * 2);
                     scene.markers[scene.markCount][1] = randomInt(scene.target.getHeight() * 10);
                     scene.markers[scene.markCount][2] = 0;
                     scene.markers[scene.markCount][3] = 15 + randomInt(15);
                     ++scene.markCount;
                  }
               }
            }
            else if (elapsed >= 3800)
            {
               scene.sideIndex = 1;
               scene.intensity = 0;

               if (scene.animPhase < 0)
               {
                  scene.animPhase = 0;
               }

               for (int marker = 0; marker < scene.markCount; ++marker)
               {
                  scene.markers[marker][1] += scene.markers[marker][2];
                  scene.markers[marker][2] += scene.markers[marker][3];

                  if (scene.markers[marker][1] > 340)
                  {
                     scene.markers[marker][2] = -scene.markers[marker][2];
                     scene.markers[marker][2] /= 2;
                  }

                  if (scene.markers[marker][2] < 15 && scene.markers[marker][2] > -15 && scene.markers[marker][1] > 329)
                  {
                     int[] row = scene.markers[marker];
                     scene.markers[marker][2] = 0;
                     row[3] = 0;
                  }

                  if (elapsed >= 4800)
                  {
                     scene.highlighted = false;
                  }
               }
            }

            break;
         case 4:
         {
            if (scene.target == null)
            {
               scene.target = new Rect(89, 0, 92, 71);
               currentRect = new Rect(scene.target);
               targetRect = new Rect(scene.target);
               targetRect.move(-3, 0);
               targetRect.expand(6, 0);
               scene.intensity = 0;
               scene.markCount = 0;
               scene.highlighted = true;
            }

            if (scene.markers == null)
            {
               scene.markers = new int[20][2];
               scene.markCount = 0;
            }

            if (elapsed > 1500)
            {
               if (elapsed > 1800)
               {
                  scene.sideIndex = 1;
               }

               int progress;
               if ((progress = (elapsed - 1500) * 100 / 1500) > 100)
               {
                  progress = 100;
               }

               scene.target = interpolateRect(currentRect, targetRect, progress);
               scene.intensity = progress / 20;
               scene.trailCount = randomInt(2);
            }

            if (elapsed > 3500)
            {
               scene.highlighted = true;

               if (elapsed > 4500)
               {
                  scene.sideIndex = 1;
               }
               else
               {
                  scene.sideIndex = 2;
               }

               if (scene.markCount < 15)
               {
                  scene.markers[scene.markCount][0] = 0;
                  scene.markers[scene.markCount][1] = 0 + randomInt(10);
                  ++scene.markCount;
                  scene.markers[scene.markCount][0] = 128 - randomInt(10);
                  scene.markers[scene.markCount][1] = 0;
                  ++scene.markCount;
                  scene.markers[scene.markCount][0] = 128;
                  scene.markers[scene.markCount][1] = 139 - randomInt(10);
                  ++scene.markCount;
               }
            }

            for (int marker = 0; marker < scene.markCount; marker += 3)
            {
               scene.markers[marker][1] += scene.markers[marker][1] > 139 ? -139 : randomInt(10) + 20;
            }

            for (int marker = 1; marker < scene.markCount; marker += 3)
            {
               scene.markers[marker][0] -= scene.markers[marker][0] < 0 ? -128 : randomInt(10) + 20;
            }

            for (int marker = 2; marker < scene.markCount; marker += 3)
            {
               scene.markers[marker][1] -= scene.markers[marker][1] < 0 ? -139 : randomInt(10) + 20;
            }

            break;
         }
         default:
            break;
         }

         if (elapsed > 3500)
         {
            scene.animPhase = 0;
         }
         else if (elapsed > 2000)
         {
            if (scene.animPhase < 0)
            {
               scene.animPhase = 0;
            }
            else
            {
               scene.animPhase ^= 1;
            }
         }

         if (now - lastAnimTime > 100L)
         {
            if (elapsed < 6500)
            {
               scene.rightFigure = scene.leftFigure++;
               scene.leftFigure %= 3;
               scene.rightFigure %= 3;
               lastAnimTime = now;
            }
            else
            {
               scene.leftFigure = 2;
               scene.rightFigure = 2;
            }
         }

         if (elapsed > 6500)
         {
            scene.sideIndex = 0;
         }

         if (elapsed > 8000)
         {
            scene.highlighted = false;
            scene.markers = (int[][])null;
            scene.target = null;
            
            switch (nextState)
            {
            case 53:
               scene.clearSprites();
               scene = buildInfoScene(strings[10][0], strings[1][0], null, 53, '(', 1);
               scene.sprites[0].setEditing(true);
               gameState = 0;
               break;
            case 57:
               scene.clearSprites();
               scene = buildInfoScene(strings[5][0], strings[1][0], bottomPanel, 57, '(', 1);
               scene.sprites[0].setEditing(true);
               gameState = 0;
               break;
            case 70:
            {
               scene.clearSprites();
               animOffset = 20 + signLevel;
               String[] lines = new String[1];

               lines[0] = "\r\n#             " + strings[57][signLevel] + "\r\n";
               if (ascendantLevel >= 0)
               {
                  lines[0] = lines[0] + "#             " + strings[57][ascendantLevel] + "\r\n";
                  animOffset = 28 + compatibilityTable[signLevel][ascendantLevel];
               }

               lines[0] = lines[0] + "\r\n^";
               scene = buildTextScene(strings[55][0], lines[0] + readText(animOffset), null, 4, 70, 'd');
               enterState(0, 4);
               break;
            }
            case 77:
               skipIntro = true;
               scene.clearSprites();
               pendingChoice = profileSign;
               scene = buildTextScene("", null, bottomPanel, 4, 77, 'd');
               enterState(0, 4);
               break;
            case 172:
               targetRect = new Rect(middlePanel.left, 34, middlePanel.right, 85);
               currentRect = new Rect(middlePanel.left, 65, middlePanel.right, 65);
               overlayScene = buildImageScene("", readText(3), currentRect, 1, 172, 'e', graphics);
               break;
            default:
               break;
            }

            scene.update();
            stateStartTime = System.currentTimeMillis();
         }

         scene.paint(graphics);
         break;
      }
      default:
         break;
      }

      if (pendingSound >= 0)
      {
         playSound(pendingSound);
         pendingSound = -1;
         actionLocked = false;
      }

      System.gc();
   }

   public GameCanvas() {
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      super.setFullScreenMode(true);
      (new Thread(this)).start();
   }

   public final void keyPressed(int keyCode) {
      if (keyDelay > 0) {
         return;
      }

      keyState = keyToFlag(keyCode);
   }

   public final void keyRepeated(int keyCode) {
      if (keyDelay > 0) {
         return;
      }

      keyState = keyToFlag(keyCode);
   }

   public final void keyReleased(int keyCode) {
      if ((prevKeys & keyToFlag(keyCode)) != 0) {
         keyState &= ~keyToFlag(keyCode);
         return;
      }

      pendingKeys |= keyToFlag(keyCode);
   }

   private final int keyToFlag(int keyCode) {
      switch (keyCode) {
         case -23:
         case -10:
         case 23:
            return 64;
         case -22:
         case -7:
         case 22:
            return 32;
         case -21:
         case 21:
            return 16;
         case -20:
         case 20:
            return 16;
         case -6:
         case 6:
            if (lowKeyAlt) {
               return 16;
            }

            return 2;
         case -5:
         case 5:
            if (lowKeyAlt) {
               return 16;
            }

            return 8;
         case -4:
            return 8;
         case -3:
            return 4;
         case -2:
         case 2:
            if (lowKeyAlt) {
               return 2;
            }

            return 4;
         case -1:
         case 1:
            return 1;
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 131072;
         case 49:
            return 256;
         case 50:
            return 512;
         case 51:
            return 1024;
         case 52:
            return 2048;
         case 53:
            return 4096;
         case 54:
            return 8192;
         case 55:
            return 16384;
         case 56:
            return 32768;
         case 57:
            return 65536;
         default:
            return 0;
      }
   }

   public final void resumeGame() {
      if (paused) {
         paused = false;
         Display.getDisplay(cMIDlet.instance).setCurrent(this);
         if (scene != null) {
            scene.dirtyFlags = 255;
         }
      }

      this.repaint();
   }

   public final void pauseGame() {
      paused = true;
   }

   public final void collectGarbage() {
      System.gc();
   }

   public static final void waitMillis(long duration) {
      while (System.currentTimeMillis() - lastPaintTime < duration) {
         Thread.yield();
      }
   }
   
   public final void run() {
      gameState = 1;
      frameCounter = 0L;

      while (gameState != 255) {
         Thread.yield();
         if (keyDelay > 0) {
            --keyDelay;
         }

         lastPaintTime = System.currentTimeMillis();
         if (!paused) {
            this.repaint();
            this.serviceRepaints();
         }

         waitMillis(50L);
         ++frameCounter;
         if (frameCounter % 50L == 0L) {
            System.gc();
            if (scene != null && gameState == 0)
            {
               scene.dirtyFlags |= 255;
            }
         }
      }

      cMIDlet.instance.destroyApp(true);
   }

   public final void paint(Graphics graphics) {
      pressedKeys = ~prevKeys & keyState;
      prevKeys = keyState;
      
      if (paused) {
         return;
      }

      this.renderState(graphics);
      
      if (pendingKeys != 0) {
         keyState = 0;
      }

      pendingKeys = 0;
   }

   public final void hideNotify() {
      hideTime = System.currentTimeMillis();
      paused = true;
      
      if (sound != null) {
         MidiStream.releasePlayer();
      }

      prevKeys = 0;
      pendingKeys = 0;
      keyState = 0;
      pressedKeys = 0;
   }

   public final void showNotify() {
      if (hideTime != 0L) {
         pausedDuration = System.currentTimeMillis() - hideTime;
         hideTime = 0L;
      }

      if (pausedDuration > 0L) {
         stateStartTime += pausedDuration;
         pausedDuration = 0L;
         if (stateStartTime > System.currentTimeMillis()) {
            stateStartTime = System.currentTimeMillis();
         }
      }

      if (scene != null) {
         scene.dirtyFlags = 255;
      }

      paused = false;
      prevKeys = 0;
      pendingKeys = 0;
      keyState = 0;
      pressedKeys = 0;
   }
}
