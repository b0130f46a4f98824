/*
 * Runs the real MainPRG through the Phone helper and checks its computer player: each test builds
 * a board as startGame would, sets white to be played by the computer as playGame would, and calls
 * ComputerPlay, which returns only after the move has been made. The asserts then read the
 * squares, the status text and the search fields that the move left behind.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import belrador.MainPRG;

/**
 * The computer player: MainPRG's ComputerPlay on the engine's search, while the phone waits in the
 * language chooser.
 */
public class ComputerTest
{
  static MainPRG midlet;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    midlet = Phone.start();
    // The phone is left in the language chooser, so the tests call MainPRG directly rather than
    // through keys.
    Phone.waitFor( "the language chooser", 30, () -> midlet.colorIndex != 0 );
  }

  /**
   * Creates the game as startGame does; a position is set as loadGame sets it ("Kg1" a white king on g1).
   */
  Board game( String... pieces )
  {
    Board board = new Board( midlet );
    midlet.board = board;
    midlet.initJester();
    if ( pieces.length > 0 )
      BoardTest.place( board, pieces );
    // newGame(true) keeps the pieces that place set; without pieces the usual start position is
    // used.
    board.newGame( pieces.length > 0 );
    board.updatePieces();
    midlet.sideToMove = 0;
    return board;
  }

  /**
   * Lets the computer play white at the given level, as playGame does.
   */
  void computerPlays( Board board, int level )
  {
    // Level and mover fields are set in the order playGame sets them before the search.
    midlet.playerWhiteLevel = level;
    board.whiteToMove = true;
    board.moverMode = board.modeComputer;
    board.searchSide = board.black;
    board.otherSide = board.white;
    board.rootSide = board.searchSide;
    board.level = level;
    midlet.ComputerPlay();
  }

  @Test
  public void takesAHangingPieceAtLevelOne()
  {
    // The knight on c3 (18) can take the undefended queen on d5 (35).
    Board board = game( "Kg1", "Pg2", "Nc3", "ke8", "pe7", "qd5" );
    computerPlays( board, 1 );
    assertEquals( 18, board.lastFrom );
    assertEquals( 35, board.lastTo );
    assertEquals( board.knight, board.pieces[ 35 ] );
    assertEquals( "c3.d5", board.statusText );
  }

  @Test
  public void matesInOneFromLevelTwoAndTheGameEnds()
  {
    for ( int level = 2; level <= 4; level++ )
    {
      // Ra1 to a8 (56) mates the king on g8 behind its own pawns at every level from 2 to 4.
      Board board = game( "Kg1", "Ra1", "kg8", "pf7", "pg7", "ph7" );
      computerPlays( board, level );
      assertEquals( board.rook, board.pieces[ 56 ] );
      assertEquals( 1, board.result );
      assertTrue( board.gameOver );
      assertEquals( 256, midlet.searchPercent );
    }
  }

  @Test
  public void firstMovesComeFromTheLibrary()
  {
    Board board = game();
    computerPlays( board, 4 );
    assertTrue( board.inBook );
    // The first recorded move must match the first code of at least one library line.
    int code = board.gameMoves[ 0 ];
    boolean known = false;
    for ( int line = 0; line < board.libraryLines; line++ )
      known |= board.library[ board.lineStarts[ line ] ] == code;
    assertTrue( known );
    assertEquals( 1, board.gameLength );
  }

  @Test
  public void levelFourAnswersInTimeWithALegalMove()
  {
    Board board = game( "Kg1", "Rf1", "Pf2", "Pg2", "Ph2", "Qd3", "Nf3", "Bc4", "Pe4", "Pd4", "Pc3", "Pb2", "Pa2", "Ra1", "Bc1",
                        "kg8", "rf8", "pf7", "pg7", "ph7", "qe7", "nf6", "bc5", "pe6", "pd5", "pc6", "pb7", "pa7", "ra8", "bc8", "nb8" );
    long start = System.currentTimeMillis();
    computerPlays( board, 4 );
    // The search must finish in under 30 seconds and leave white out of check after exactly one
    // ply.
    assertTrue( System.currentTimeMillis() - start < 30000 );
    assertFalse( board.noLegalMove );
    assertFalse( board.inCheck( board.white ) );
    assertEquals( 1, board.ply );
    assertEquals( board.white, board.colors[ board.lastTo ] );
    System.out.println( "level 4: " + board.statusText + " in " + ( System.currentTimeMillis() - start ) + " ms, " + board.nodes + " nodes" );
  }
}
