/*
 * Turns the sound on, checks the menu music, then starts a game with both sides at computer level
 * 1 and waits for six half-moves. The music must stay off during play. The first six moves must
 * match the start of some library line, and the music must return after quitting to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import belrador.MainPRG;

/**
 * Two computer players play on by themselves, from the library; the music waits for the menus.
 */
public class SelfPlayTest
{
  @Test
  public void twoComputersPlayFromTheLibraryWhileTheMusicWaits() throws Exception
  {
    MainPRG midlet = Phone.mainMenu( 0, true );
    Phone.waitFor( "the music", 5, () -> midlet.menuManager.isPlaying( midlet.menuId ) );
    Phone.newGame( 1, 1 );
    assertFalse( midlet.menuManager.isPlaying( midlet.menuId ) );
    Phone.waitFor( "six moves", 60, () -> midlet.board.ply >= 6 );
    Board board = midlet.board;
    assertFalse( board.noLegalMove || board.halted );
    boolean follows = false;
    // Each line begins at lineStarts[line] in the flat library array; one full match of six moves
    // is enough.
    for ( int line = 0; line < board.libraryLines; line++ )
    {
      boolean same = true;
      for ( int index = 0; index < 6; index++ )
        same &= board.library[ board.lineStarts[ line ] + index ] == board.gameMoves[ index ];
      follows |= same;
    }
    assertTrue( follows );
    assertFalse( midlet.menuManager.isPlaying( midlet.menuId ) );

    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the game menu", 30, () -> midlet.menuType == 5 );
    Phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE );
    Phone.waitFor( "the question", 5, () -> midlet.menuType == 6 );
    Phone.press( Phone.LEFT_SOFT );
    Phone.waitFor( "the main menu", 30, () -> midlet.menuType == 0 && midlet.board == null );
    Phone.waitFor( "the music again", 5, () -> midlet.menuManager.isPlaying( midlet.menuId ) );
  }
}
