package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import belrador.MainPRG;

/**
 * The menu entries and the status lines that the game puts together fit on the 240x320 screen in each language.
 */
public class TextWidthTest
{
  @Test
  public void menuEntriesAndStatusLinesFitTheScreen() throws Exception
  {
    MainPRG midlet = Phone.mainMenu( 0, false );
    Font font = midlet.renderer.fonts[ 0 ];
    int width = midlet.canvas.width;
    // the widest move that the status line can show, such as "e7.f8"
    char file = 'a', rank = '1';
    for ( char c = 'a'; c <= 'h'; c++ )
      file = font.charWidth( c ) > font.charWidth( file ) ? c : file;
    for ( char c = '1'; c <= '8'; c++ )
      rank = font.charWidth( c ) > font.charWidth( rank ) ? c : rank;
    String move = "" + file + rank + "." + file + rank + " ";
    for ( String code : midlet.langCodes )
    {
      String[] texts = midlet.wrapLines( midlet.loadText( "/menu_" + code + ".txt", -1L, -1L ), true, -1, null );
      // texts stays set to the last language after the loop; the new Board takes its messages from
      // it.
      midlet.texts = texts;
      String[] m = new Board( midlet ).messages;
      String[] lines = { m[ 11 ] + ": " + m[ 8 ], m[ 11 ] + ": " + m[ 9 ], m[ 12 ] + ": " + m[ 8 ], m[ 12 ] + ": " + m[ 9 ],
                         move + m[ 3 ] + " " + m[ 6 ], move + m[ 3 ] + " " + m[ 7 ], move + m[ 2 ], move + m[ 4 ],
                         move + m[ 5 ], move + m[ 10 ], m[ 0 ], m[ 13 ], m[ 14 ], m[ 15 ] };
      for ( String line : lines )
        assertTrue( code + ": " + line, font.stringWidth( line ) < width );
      // A menu entry's frame is its text with two borders on each side; a question ends in "?".
      for ( int[] items : midlet.menuItems )
      {
        for ( int item : items )
        {
          // Negative entries are not text indexes and are skipped.
          if ( item >= 0 )
            assertTrue( code + ": " + texts[ item ], font.stringWidth( texts[ item ] ) + 4 * midlet.borderSize <= width );
        }
      }
      // The setup menu's player entries put the computer's level after its name.
      for ( int level = 12; level <= 15; level++ )
        assertTrue( code + ": " + texts[ level ], font.stringWidth( texts[ 11 ] + ": " + texts[ level ] ) + 4 * midlet.borderSize <= width );
      // Texts 17 and 29 are shown as questions, with the "?" added.
      for ( int item : new int[] { 17, 29 } )
        assertTrue( code + ": " + texts[ item ], font.stringWidth( texts[ item ] + "?" ) + 4 * midlet.borderSize <= width );
    }
  }
}
