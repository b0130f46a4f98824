package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import belrador.MainPRG;

/**
 * A pawn's promotion with the chooser, in a game of two human players.
 */
public class PromotionTest
{
  @Test
  public void theChooserGivesTheChosenPiece() throws Exception
  {
    MainPRG midlet = Phone.mainMenu( 0, false );
    Phone.newGame( 0, 0 );
    // With two human players each play waits for the other side's turn: 12 to 28 is e2 to e4.
    Phone.play( 12, 28 );
    Phone.play( 51, 35 );
    Phone.play( 28, 35 );
    Phone.play( 50, 42 );
    Phone.play( 35, 42 );
    Phone.play( 62, 45 );
    Phone.play( 42, 49 );
    Phone.play( 55, 47 );
    // b7 takes the rook on a8; the chooser's order is rook, knight, bishop, queen.
    Phone.fireAt( 49 );
    // fireAt, not play, because the move stays open while the chooser is shown and the side to
    // move does not change yet.
    Phone.fireAt( 56 );
    Phone.waitFor( "the chooser", 5, () -> midlet.board.promotionMode == 1 );
    assertEquals( midlet.board.messages[ 0 ], midlet.board.statusText );
    // From rook at index 0: RIGHT to 1, RIGHT to 2, LEFT back to 1, the knight.
    Phone.press( Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.FIRE );
    Phone.waitFor( "the move", 10, () -> midlet.sideToMove == 1 && midlet.board.promotionMode == 0 );
    assertEquals( midlet.board.knight, midlet.board.pieces[ 56 ] );
    assertEquals( midlet.board.knight, midlet.board.boardPieces[ 56 ] );
    assertEquals( "b7.a8", midlet.board.statusText );
    assertEquals( midlet.board.rook, midlet.captured[ 1 ][ 3 ] );
  }
}
