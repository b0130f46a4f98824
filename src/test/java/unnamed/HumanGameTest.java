package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import belrador.MainPRG;

/**
 * Two human players, moving with the cursor keys and FIRE.
 */
public class HumanGameTest
{
  @Test
  public void refusedMovesCapturesCheckAndCheckmate() throws Exception
  {
    MainPRG midlet = Phone.mainMenu( 0, false );
    Phone.newGame( 0, 0 );
    Board board = midlet.board;
    assertEquals( "New game: White to move", board.statusText );

    // Squares are numbered a1 = 0 to h8 = 63: this is e2 to e4.
    Phone.play( 12, 28 );
    assertEquals( "e2.e4", board.statusText );
    // 52 is e7 and 36 is e5.
    Phone.play( 52, 36 );
    // e4 to e5 is blocked: the message shows and the turn stays.
    Phone.fireAt( 28 );
    Phone.fireAt( 36 );
    Phone.waitFor( "the refusal", 5, () -> "Illegal move".equals( board.statusText ) );
    // The refusal shows for a while, then the status line of the last move returns.
    Phone.waitFor( "the status line again", 5, () -> "e7.e5".equals( board.statusText ) );
    assertEquals( 0, midlet.sideToMove );
    assertEquals( board.pawn, board.pieces[ 28 ] );
    // A square without a piece of the side to move can't be chosen.
    Phone.fireAt( 44 );
    Phone.waitFor( "the message", 5, () -> "Choose one of your pieces".equals( board.statusText ) );
    Phone.waitFor( "the status line again", 5, () -> "e7.e5".equals( board.statusText ) );
    assertTrue( midlet.selectingPiece );

    // Bishop f1 to c4 (26), then knight b8 to c6 (42).
    Phone.play( 5, 26 );
    Phone.play( 57, 42 );
    // 9 switches to the 2D board and back; the cursor works the same.
    Phone.press( Canvas.KEY_NUM9 );
    Phone.waitFor( "the 2D board", 10, () -> !midlet.is3D && midlet.screenState == midlet.stateGame );
    // Queen d1 to h5 (39).
    Phone.play( 3, 39 );
    Phone.press( Canvas.KEY_NUM9 );
    Phone.waitFor( "the 3D board", 10, () -> midlet.is3D && midlet.screenState == midlet.stateGame );
    // Knight g8 to f6 (45), then queen h5 takes f7 (53).
    Phone.play( 62, 45 );
    Phone.play( 39, 53 );
    assertEquals( "h5.f7 Checkmate White wins", board.statusText );
    assertTrue( board.gameOver );
    // The black pawn taken on f7 is the first entry of captured[ 1 ].
    assertEquals( board.pawn, midlet.captured[ 1 ][ 0 ] );

    // 7 shows the captured pieces until a key is pressed.
    Phone.press( Canvas.KEY_NUM7 );
    Phone.waitFor( "the captured pieces", 5, () -> midlet.screenState == midlet.stateDialog );
    assertEquals( "Captured pieces", board.statusText );
    Phone.press( Phone.FIRE );
    Phone.waitFor( "the game", 5, () -> midlet.screenState == midlet.stateGame );

    // The game menu of a finished game has no Save game.
    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the game menu", 5, () -> midlet.menuType == 5 );
    // In a finished game the selection starts at option 1, and UP does not move it.
    assertEquals( 1, midlet.selectedOption[ 5 ] );
    Phone.press( Phone.UP );
    assertEquals( 1, midlet.selectedOption[ 5 ] );
  }
}
