import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  private static byte mode;
  static byte screenState;
  private static byte soundOn;
  public static Engine musicPlayer;
  static Loader dataLoader;
  static boolean paused;
  private boolean inBattle;
  private boolean dragging;
  private boolean inMenu;
  private boolean fireHeld;
  private boolean actionPressed;
  private static Image[] frameImages;
  private Menu battleItemMenu;
  private static Vector entries;
  private int delayCount = 0;
  boolean running = true;

  /**
   * The match ignores case and returns the first matching index, or -1 if none matches.
   */
  private static int findEntryIndex(String name) {
    for(int index = 0; index < entries.size(); ++index) {
      String entryName;
      if((entryName = ((Entry)entries.elementAt(index)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
        return index;
      }
    }

    return -1;
  }

  private static String getListField(String line, int index) {
    try {
      String list;
      // The first character of the line is dropped and the rest is trimmed. A trailing comma is
      // appended so the last field ends at a separator. For example, "=1,2" with index 2 gives
      // "2".
      if((list = new String(line.substring(1, line.length()).trim())).length() <= 0) {
        return null;
      } else {
        String terminated;
        terminated = list + ",";
        return splitField(terminated, index, ",");
      }
    } catch(Exception e) {
      return null;
    }
  }

  private boolean isTrueField(String line, int index) {
    try {
      // The comparison ignores case. A missing field throws inside the try and is treated as
      // false.
      if(getListField(line, index).toLowerCase().compareTo("true") != 0) {
        return false;
      } else {
        return true;
      }
    } catch(Exception e) {
      return false;
    }
  }

  /**
   * A missing or non-numeric field reads as 0.
   */
  private int getIntField(String line, int index) {
    if(getListField(line, index) != null) {
      try {
        return parseInt(getListField(line, index));
      } catch(Exception e) {
        return 0;
      }
    } else {
      return 0;
    }
  }

  // Returns the 1-based index-th field of text split by separator, or null if there is none.
  public static String splitField(String text, int index, String separator) {
    int start;
    if(index < 1) {
      start = -1;
    } else if(index == 1) {
      start = 0;
    } else {
      // The start of the index-th field is just past the (index-1)-th separator.
      int searchFrom = 0;
      int fieldCount = 1;

      while(true) {
        int found = text.indexOf(separator, searchFrom);
        ++fieldCount;
        if(found == -1) {
          start = -1;
          break;
        }

        searchFrom = found + separator.length();
        if(fieldCount == index) {
          start = searchFrom;
          break;
        }
      }
    }

    if(start == -1) {
      return null;
    } else {
      int end;
      if(index >= 1) {
        int searchFrom = 0;
        int fieldCount = 0;

        // The field ends at the index-th separator, or at the end of the text when no such
        // separator exists.
        int found;
        while(true) {
          found = text.indexOf(separator, searchFrom);
          ++fieldCount;
          if(found == -1) {
            end = text.length();
            break;
          }

          if(fieldCount == index) {
            end = found;
            break;
          }

          searchFrom = found + separator.length();
        }
      } else {
        end = -1;
      }

      return new String(text.substring(start, end));
    }
  }

  public static int parseInt(String text) {
    try {
      return Integer.valueOf(text);
    } catch(Exception e) {
      return 0;
    }
  }

  // Decodes UTF-8 encoded bytes into a string.
  public static String decodeUtf8(byte[] data, int offset, int length) {
    char[] chars = new char[length << 1];
    int pos = 0;
    int count = 0;

    while(pos < length) {
      try {
        char ch;
        // A lead byte with the 0x20 bit set starts a three-byte sequence, using its low 4 bits
        // plus 6 bits from each following byte. For example, E2 82 AC gives 0x20AC.
        if((data[pos + offset] & 0x80) != 0) {
          if((data[pos + offset] & 0x20) != 0) {
            ch = (char)(((data[pos + offset] & 0xf) << 12) + ((data[pos + 1 + offset] & 0x3f) << 6) + (data[pos + 2 + offset] & 0x3f));
            pos += 3;
          } else {
            ch = (char)(((data[pos + offset] & 0x1f) << 6) + (data[pos + 1 + offset] & 0x3f));
            pos += 2;
          }
        } else {
          ch = (char)data[pos + offset];
          ++pos;
        }

        chars[count++] = ch;
      } catch(Exception e) {
      }
    }

    return new String(chars, 1, count);
  }

  // Reads a big-endian int from the first four bytes.
  public static int readInt(byte[] data) {
    // Each byte is masked with 0xff to stop sign extension. For example, 00 00 01 02 gives 258.
    return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
  }

  public final void hideNotify() {
    if(this.running) {
        // Only the first hide saves screenState into mode, so a repeated hide cannot overwrite it
        // with 38.
        if(++this.delayCount == 1) {
            mode = screenState;
      }

        if(soundOn == 1 && musicPlayer != null) {
        musicPlayer.stop();
        }

        // Input flags are cleared so keys held when the canvas was hidden do not stay active.
        this.fireHeld = false;
        this.inMenu = false;
        this.dragging = false;
        this.inBattle = false;
        this.actionPressed = false;
        screenState = 38;

    }
  }

  public final void showNotify() {
  }

  /**
   * frameImages is a 3x3 grid: 0, 2, 6 and 8 are corners, 1 and 7 are the top and bottom edges,
   * and 3 and 5 are the sides.
   */
  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean flag) {
      if(width < 8) {
          width = 8;
      }

    if(height < 16) {
        height = 16;
    }

      graphics.setColor(88, 96, 78);
      graphics.fillRect(x + 3, y + 3, width - 6, height - 3);

      graphics.setClip(x - 3, y, width - 4, height);

    // One extra tile is drawn so that a partial last tile still reaches the edge, and the clip
    // trims the overflow.
    for(int column = 0; column < width / frameImages[1].getWidth() + 1; ++column) {
        drawImageIfPresent(graphics, frameImages[1], x + frameImages[1].getWidth() * column + 4, y);
        drawImageIfPresent(graphics, frameImages[7], x + frameImages[1].getWidth() * column + 4, y + height - frameImages[7].getHeight());
    }

    if(width > 8 && height > 8) {
        graphics.setClip(x, y + 3, width, height - 6);

      for(int row = 0; row < height / frameImages[3].getHeight() + 1; ++row) {
          drawImageIfPresent(graphics, frameImages[3], x, y + frameImages[3].getHeight() * row);
          drawImageIfPresent(graphics, frameImages[5], x + width - frameImages[5].getWidth(), y + frameImages[5].getHeight() * row);
      }
    }

    if(width > 8 && height > 8) {
        // Corners are drawn last with the full clip so they cover the ends of the edge tiles.
        graphics.setClip(0, 0, iApp.width, iApp.height);
        drawImageIfPresent(graphics, frameImages[0], x, y);
        drawImageIfPresent(graphics, frameImages[2], x + width - frameImages[2].getWidth(), y);
        drawImageIfPresent(graphics, frameImages[6], x, y + height - frameImages[6].getHeight());
        drawImageIfPresent(graphics, frameImages[8], x + width - frameImages[8].getWidth(), y + height - frameImages[8].getHeight());
    }

  }

  private static int measureText(String text, Font font) {
    int width = 0;

    for(int index = 0; index < text.length(); ++index) {
        width += font.charWidth(text.charAt(index));
    }

    return width;
  }
}
