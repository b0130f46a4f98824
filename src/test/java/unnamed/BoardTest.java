/*
 * Checks Board's move rules without a phone: each test builds a fresh game, plays moves in
 * coordinate text through the same parseMove and afterMove calls MainPRG makes, and then reads the
 * squares and status text. Squares count from a1 as 0 across the rank, so h1 is 7 and a8 is 56. A
 * test may reset the board through position or newGame in mid-test to check a second case.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the players' moves rest on.
 */
public class BoardTest
{
  Board board;

  @Before
  public void newGame()
  {
    board = new Board( null );
    board.init();
    // updateDisplay builds status lines from these sixteen strings, so texts such as "Check" and
    // "White wins" in the asserts below come from here.
    board.messages = new String[] { "", "", "Check", "Checkmate", "Stalemate", "Draw", "White wins", "Black wins",
                                    "", "", "", "", "", "", "", "" };
    board.newGame( false );
  }

  /**
   * Plays moves as MainPRG passes them, and says whether each was legal.
   */
  boolean play( String... moves )
  {
    boolean all = true;
    // A refused move clears the result but later moves are still tried, so a test that expects a
    // refusal passes only one move.
    for ( String move : moves )
    {
      if ( board.parseMove( Board.toMoveChars( move ), 0 ) == 0 )
        all = false;
      else
        board.afterMove();
    }
    return all;
  }

  /**
   * Sets a position, as loadGame does before newGame( true ): "Kg1" is a white king on g1, "kg8" a black one.
   */
  void position( boolean whiteToMove, String... pieces )
  {
    place( board, pieces );
    board.whiteToMove = whiteToMove;
    board.newGame( true );
  }

  /**
   * Puts only the given pieces on the board.
   */
  static void place( Board board, String... pieces )
  {
    for ( int square = 0; square < 64; square++ )
    {
      board.pieces[ square ] = 0;
      board.colors[ square ] = 2;
    }
    for ( String piece : pieces )
    {
      // For "Re7", the square is 4 + 8 * 6 = 52.
      int square = piece.charAt( 1 ) - 'a' + 8 * ( piece.charAt( 2 ) - '1' );
      // Piece codes run 1 to 6 in the order P N B R Q K; colour 0 is white, 1 black and 2 an empty
      // square.
      board.pieces[ square ] = ( byte )( "PNBRQK".indexOf( Character.toUpperCase( piece.charAt( 0 ) ) ) + 1 );
      board.colors[ square ] = ( byte )( Character.isUpperCase( piece.charAt( 0 ) ) ? 0 : 1 );
    }
  }

  @Test
  public void castlingMovesTheRookAndNeverCrossesCheck()
  {
    assertTrue( play( "e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "f8c5", "e1g1" ) );
    // After kingside castling the king is on g1 (6), the rook on f1 (5) and h1 (7) is empty.
    assertEquals( board.king, board.pieces[ 6 ] );
    assertEquals( board.rook, board.pieces[ 5 ] );
    assertEquals( 0, board.pieces[ 7 ] );

    // The black rook on f8 attacks f1, which the king would cross to reach g1; queenside castling
    // puts the rook on d1 (3).
    position( true, "Ke1", "Rh1", "Ra1", "ke8", "rf8" );
    assertFalse( "through the attacked f1", play( "e1g1" ) );
    assertTrue( play( "e1c1" ) );
    assertEquals( board.rook, board.pieces[ 3 ] );
    // A king that has moved may not castle any more.
    position( false, "Ke1", "Rh1", "ke8", "rh8" );
    // The kings step out and back, so the position matches the start but castling is gone.
    assertTrue( play( "e8e7", "e1e2", "e7e8", "e2e1" ) );
    assertFalse( play( "e8g8" ) );
  }

  @Test
  public void enPassantOnlyRightAfterTheDoubleStep()
  {
    // Black's d7d5 passes the pawn on e5, which takes it en passant: d5 (35) empties and the pawn
    // lands on d6 (43).
    assertTrue( play( "e2e4", "a7a6", "e4e5", "d7d5", "e5d6" ) );
    assertEquals( 0, board.pieces[ 35 ] );
    assertEquals( board.pawn, board.pieces[ 43 ] );

    newGame();
    // One pair of other moves comes between, so the capture is no longer allowed.
    assertTrue( play( "e2e4", "a7a6", "e4e5", "d7d5", "h2h3", "h7h6" ) );
    assertFalse( play( "e5d6" ) );
  }

  @Test
  public void promotionToTheChosenPiece()
  {
    position( true, "Kg1", "Pa7", "Pb7", "kh8" );
    assertTrue( play( "a7a8=T" ) );
    assertEquals( board.rook, board.pieces[ 56 ] );
    assertEquals( board.rook, board.promotionPiece );
    assertTrue( play( "h8h7", "b7b8=C" ) );
    assertEquals( board.knight, board.pieces[ 57 ] );
  }

  @Test
  public void aRefusedMoveChangesNothing()
  {
    assertFalse( "no such move", play( "e2e5" ) );
    assertFalse( "not the side to move", play( "e7e5" ) );
    position( true, "Ke1", "Be2", "ke8", "re7" );
    byte[] before = board.pieces.clone();
    assertFalse( "the pinned bishop", play( "e2d3" ) );
    assertArrayEquals( before, board.pieces );
    assertTrue( board.whiteToMove );
    assertEquals( 0, board.ply );
  }

  @Test
  public void checkmateAndStalemateEndTheGame()
  {
    assertTrue( play( "f2f3", "e7e5" ) );
    // The status text is set to the move before updateDisplay, which adds to it only when the move
    // gives check or ends the game.
    board.statusText = "g2.g4";
    assertTrue( play( "g2g4" ) );
    board.updateDisplay();
    assertEquals( "g2.g4", board.statusText );
    assertTrue( play( "d8h4" ) );
    assertFalse( board.canMove() );
    board.statusText = "d8.h4";
    board.result = 1;
    board.updateDisplay();
    assertEquals( "d8.h4 Checkmate Black wins", board.statusText );
    assertTrue( board.gameOver );

    // White's king on h1 is not in check but has no move.
    position( true, "Kh1", "qf2", "kg3" );
    assertFalse( board.canMove() );
    board.statusText = "";
    board.result = 1;
    board.updateDisplay();
    assertEquals( "Stalemate", board.statusText );
  }

  @Test
  public void checkIsSaid()
  {
    assertTrue( play( "e2e4", "f7f6", "d2d4", "g7g5" ) );
    board.statusText = "d1.h5";
    assertTrue( play( "d1h5" ) );
    board.updateDisplay();
    assertEquals( "d1.h5 Check", board.statusText );
    assertFalse( board.gameOver );
  }
}
