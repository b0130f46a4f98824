package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the game's images from its archive and draws images, strip frames and strings.
 */
public class SpriteRenderer
{
  /** mirror left-right, added to an anchor */
  public static final int MIRROR_X = 256;
  /** mirror top-bottom, added to an anchor */
  public static final int MIRROR_Y = 512;

  public GameCanvas canvas;
  public Graphics   graphics;
  /**
   * Images and strips share slot numbers; drawFrame needs both in the same slot.
   */
  public Image[]    images = new Image[ 64 ];
  /** the frame rectangles (x, y, width, height) of each strip slot */
  public int[][]    strips = new int[ 64 ][];

  /*- the archive: names and PNG bytes */
  public String[] names = new String[ 0 ];
  public byte[][] files = new byte[ 0 ][];

  /*- fonts */
  public Font[] fonts = new Font[ 5 ];
  public int[]  fontHeights = new int[ 5 ];
  public int    currentFont;

  /*- saved clip */
  public int[] clip = new int[ 4 ];

  /** CRC-32 table for the chunks of a recoloured PNG */
  public static int[] crcTable;

  /**
   * Creates the renderer of the given canvas.
   */
  public SpriteRenderer( GameCanvas canvas )
  {
    this.canvas = canvas;
  }

  /**
   * Reads the image archive: an int count, then for each file its name (UTF) and its length-prefixed bytes.
   */
  public void loadResources( String name )
  {
    try
    {
      DataInputStream in = new DataInputStream( getClass().getResourceAsStream( name ) );
      int count = in.readInt();
      names = new String[ count ];
      files = new byte[ count ][];
      for ( int index = 0; index < count; index++ )
      {
        names[ index ] = in.readUTF();
        files[ index ] = new byte[ in.readInt() ];
        in.readFully( files[ index ] );
      }
      in.close();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * @return byte[] The archived PNG of the given name, or null.
   */
  public byte[] findFile( String name )
  {
    for ( int index = 0; index < names.length; index++ )
    {
      // The first file with the name wins.
      if ( names[ index ].equals( name ) )
        return files[ index ];
    }
    System.out.println( "missing image " + name );
    return null;
  }

  /**
   * Makes the archived image of the given name in a slot.
   */
  public void loadImage( int slot, String name )
  {
    byte[] data = findFile( name );
    if ( data != null )
      images[ slot ] = Image.createImage( data, 0, data.length );
  }

  /**
   * Makes the archived image of the given name in a slot, its PNG palette replaced by the given one
   * when mode is 1.
   */
  public void loadImage( int slot, String name, byte[] palette, int mode )
  {
    byte[] data = findFile( name );
    if ( data == null )
      return;
    if ( mode == 1 )
    {
      // The copy leaves the archived bytes unchanged for later loads of the same name.
      data = copy( data );
      // PNG chunks follow the 8 byte signature: length, type, data, CRC.
      int pos = 8;
      // Eight bytes are needed to read a chunk's length and type.
      while ( pos + 8 <= data.length )
      {
        int length = readInt( data, pos );
        if ( data[ pos + 4 ] == 'P' && data[ pos + 5 ] == 'L' && data[ pos + 6 ] == 'T' && data[ pos + 7 ] == 'E' )
        {
          // At most the chunk's length is overwritten; a shorter palette leaves the rest of the
          // chunk as it was.
          System.arraycopy( palette, 0, data, pos + 8, Math.min( length, palette.length ) );
          // A PNG CRC covers the type and the data but not the length, hence pos + 4 and length +
          // 4.
          int crc = crc32( data, pos + 4, length + 4 );
          for ( int shift = 0; shift < 4; shift++ )
            data[ pos + 8 + length + shift ] = ( byte )( crc >>> 24 - 8 * shift );
          // Only the first PLTE chunk is changed.
          break;
        }
        // 12 is the 4-byte length, the 4-byte type and the 4-byte CRC around the data.
        pos += 12 + length;
      }
    }
    images[ slot ] = Image.createImage( data, 0, data.length );
  }

  /**
   * @return byte[] A copy of the given bytes.
   */
  public static byte[] copy( byte[] data )
  {
    byte[] result = new byte[ data.length ];
    System.arraycopy( data, 0, result, 0, data.length );
    return result;
  }

  /**
   * @return int The big endian int at the given position.
   */
  public static int readInt( byte[] data, int pos )
  {
    // Masking with 255 undoes the sign extension of Java bytes.
    return ( data[ pos ] & 255 ) << 24 | ( data[ pos + 1 ] & 255 ) << 16 | ( data[ pos + 2 ] & 255 ) << 8 | data[ pos + 3 ] & 255;
  }

  /**
   * @return int The CRC-32 of the given bytes, as a PNG chunk needs it.
   */
  public static int crc32( byte[] data, int start, int length )
  {
    // The table is built on the first call and reused; 0xEDB88320 is the reflected CRC-32
    // polynomial.
    if ( crcTable == null )
    {
      crcTable = new int[ 256 ];
      for ( int n = 0; n < 256; n++ )
      {
        int c = n;
        for ( int k = 0; k < 8; k++ )
          c = ( c & 1 ) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
        crcTable[ n ] = c;
      }
    }
    // The CRC starts at all ones and is inverted at the end, as PNG's CRC-32 requires.
    int crc = -1;
    for ( int index = start; index < start + length; index++ )
      crc = crcTable[ ( crc ^ data[ index ] ) & 255 ] ^ crc >>> 8;
    return ~crc;
  }

  /**
   * Reads a 768 byte RGB palette into the buffer.
   */
  public void loadPalette( String name, byte[] buffer )
  {
    try
    {
      DataInputStream in = new DataInputStream( getClass().getResourceAsStream( name ) );
      // 768 is 256 colours times 3 bytes. A shorter resource throws, is printed, and leaves the
      // buffer partly filled.
      in.readFully( buffer, 0, 768 );
      in.close();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads the frame rectangles of a strip: from the given byte on, a short count, then x, y, width, height
   * shorts for each frame.
   */
  public void loadStrip( int slot, String name, int start )
  {
    try
    {
      InputStream stream = getClass().getResourceAsStream( name );
      DataInputStream in = new DataInputStream( stream );
      in.skip( start );
      // Four shorts per frame: a count of 3 gives 12 values.
      int[] rects = new int[ 4 * in.readShort() ];
      for ( int index = 0; index < rects.length; index++ )
        rects[ index ] = in.readShort();
      strips[ slot ] = rects;
      in.close();
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * @return int The width of the image in a slot, 0 for none.
   */
  public int getWidth( int slot )
  {
    return images[ slot ] == null ? 0 : images[ slot ].getWidth();
  }

  /**
   * @return int The height of the image in a slot, 0 for none.
   */
  public int getHeight( int slot )
  {
    return images[ slot ] == null ? 0 : images[ slot ].getHeight();
  }

  /**
   * Draws part of an image, mirrored as the anchor's extra bits ask.
   */
  public void drawRegion( Image image, int x, int y, int w, int h, int dx, int dy, int anchor )
  {
    int transform = Sprite.TRANS_NONE;
    // Mirroring both ways is a 180-degree turn. MIRROR_Y alone is a mirror plus a 180-degree turn,
    // which is a top-bottom flip.
    if ( ( anchor & MIRROR_X ) != 0 && ( anchor & MIRROR_Y ) != 0 )
      transform = Sprite.TRANS_ROT180;
    else if ( ( anchor & MIRROR_X ) != 0 )
      transform = Sprite.TRANS_MIRROR;
    else if ( ( anchor & MIRROR_Y ) != 0 )
      transform = Sprite.TRANS_MIRROR_ROT180;
    // The Graphics anchor constants all fit in the low 8 bits, so 256 and 512 never clash with
    // them. An anchor of 0 is passed on as TOP | LEFT.
    anchor &= 255;
    graphics.drawRegion( image, x, y, w, h, transform, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor );
  }

  /**
   * Draws the image in a slot; 256 and 512 in the anchor mirror it.
   */
  public void drawImage( int slot, int x, int y, int anchor )
  {
    Image image = images[ slot ];
    if ( image != null )
      drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), x, y, anchor );
  }

  /**
   * Draws one frame of the strip in a slot.
   */
  public void drawFrame( int slot, int frame, int x, int y, int anchor )
  {
    int[] rects = strips[ slot ];
    if ( images[ slot ] != null && rects != null )
      drawRegion( images[ slot ], rects[ 4 * frame ], rects[ 4 * frame + 1 ], rects[ 4 * frame + 2 ], rects[ 4 * frame + 3 ], x, y, anchor );
  }

  /**
   * Replaces the image in a slot by a copy scaled to the given size.
   */
  public void scaleImage( int slot, int w, int h )
  {
    Image image = images[ slot ];
    if ( image == null )
      return;
    int sw = image.getWidth(), sh = image.getHeight();
    int[] source = new int[ sw * sh ];
    image.getRGB( source, 0, sw, 0, 0, sw, sh );
    int[] target = new int[ w * h ];
    for ( int y = 0; y < h; y++ )
    {
      for ( int x = 0; x < w; x++ )
        target[ y * w + x ] = source[ y * sh / h * sw + x * sw / w ];
    }
    images[ slot ] = Image.createRGBImage( target, w, h, true );
  }

  /**
   * Sets up the fonts for the screen size: 0 for menus and game, 1 to 4 for text screens by density.
   */
  public void init()
  {
    // Screens narrower than 176 pixels get the small bold menu font.
    int menuSize = canvas.width < 176 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
    fonts[ 0 ] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, menuSize );
    fonts[ 1 ] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    fonts[ 2 ] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    fonts[ 3 ] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    fonts[ 4 ] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE );
    for ( int index = 0; index < 5; index++ )
      fontHeights[ index ] = fonts[ index ].getHeight();
  }

  /**
   * Chooses the font for the strings that follow.
   */
  public void setFont( int n )
  {
    currentFont = n;
  }

  /**
   * @return int The width of a string in the current font.
   */
  public int stringWidth( String s )
  {
    return fonts[ currentFont ].stringWidth( s );
  }

  /**
   * Draws a string in the current font and colour; the anchor may centre it vertically (2).
   */
  public void drawString( String s, int x, int y, int anchor )
  {
    if ( ( anchor & Graphics.VCENTER ) != 0 )
    {
      // drawString does not accept VCENTER, so the string is drawn from TOP, shifted up half the
      // font height: 7 pixels for a 14-pixel font.
      anchor = anchor - Graphics.VCENTER | Graphics.TOP;
      y -= fontHeights[ currentFont ] >> 1;
    }
    // drawString needs both a horizontal and a vertical anchor part; LEFT or TOP fills in the
    // missing one, so HCENTER alone works.
    if ( ( anchor & ( Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER ) ) == 0 )
      anchor |= Graphics.LEFT;
    if ( ( anchor & ( Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE ) ) == 0 )
      anchor |= Graphics.TOP;
    graphics.setFont( fonts[ currentFont ] );
    graphics.drawString( s, x, y, anchor );
  }

  /**
   * Remembers the clip of the graphics.
   */
  public void saveClip()
  {
    clip[ 0 ] = graphics.getClipX();
    clip[ 1 ] = graphics.getClipY();
    clip[ 2 ] = graphics.getClipWidth();
    clip[ 3 ] = graphics.getClipHeight();
  }

  /**
   * Restores the clip that saveClip remembered.
   */
  public void restoreClip()
  {
    graphics.setClip( clip[ 0 ], clip[ 1 ], clip[ 2 ], clip[ 3 ] );
  }

  /**
   * @return int The integer square root of a value.
   */
  public static int sqrt( long value )
  {
    // The bitwise integer square root rounds down, so 10 gives 3. A negative value gives 0.
    long root = 0;
    long bit = 1L << 62;
    // The first bit tried is the highest power of 4 not above the value.
    while ( bit > value )
      bit >>= 2;
    while ( bit != 0 )
    {
      if ( value >= root + bit )
      {
        value -= root + bit;
        root = ( root >> 1 ) + bit;
      }
      else
        root >>= 1;
      bit >>= 2;
    }
    return ( int )root;
  }
}
