/*
 * Plays a short game against a level 1 black computer through the shared Phone helpers, with
 * squares numbered from a1 as 0 and eight to a rank, so 12 to 28 is e2.e4. It saves from the game
 * menu three times: first while the emulator's record store reports no free space, then normally,
 * then over that save. It then quits to the main menu and continues. The pieces and ply copied
 * before quitting must come back unchanged, and the continued game must still take moves.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import belrador.MainPRG;

/**
 * Saving a game against the computer from the game menu, quitting, and continuing it.
 */
public class SaveTest
{
  @Test
  public void saveQuitAndContinue() throws Exception
  {
    MainPRG midlet = Phone.mainMenu( 0, false );
    Phone.newGame( 0, 1 );
    Phone.play( 12, 28 );
    Phone.waitFor( "the computer's move", 30, () -> midlet.sideToMove == 0 && !midlet.animating );
    // Two half-moves: white's e2.e4 and the computer's answer.
    assertEquals( 2, midlet.board.gameLength );
    assertNotEquals( "the computer's move is shown", "e2.e4", midlet.board.statusText );

    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the game menu", 5, () -> midlet.menuType == 5 );
    // The game menu opens on its first entry, which the FIRE presses below use to save.
    assertEquals( 0, midlet.selectedOption[ 5 ] );
    // A full record store keeps no game, and the game claims none.
    Common phone = ( Common )MIDletBridge.getMicroEmulator();
    RecordStoreManager store = phone.getRecordStoreManager();
    // The replacement keeps records in memory but reports 0 bytes free, so the save must fail.
    phone.setRecordStoreManager( new MemoryRecordStoreManager()
    {
      public int getSizeAvailable( RecordStoreImpl recordStore )
      {
        return 0;
      }
    } );
    Phone.press( Phone.FIRE );
    // Waiting for busy to turn on first proves the save began; otherwise the next wait could pass
    // before it started.
    Phone.waitFor( "the failed save", 10, () -> midlet.busy );
    Phone.waitFor( "the end of the failed save", 10, () -> !midlet.busy );
    assertFalse( midlet.hasSaveFile );
    // The original manager comes back, so the second FIRE saves into the real store.
    phone.setRecordStoreManager( store );
    Phone.press( Phone.FIRE );
    Phone.waitFor( "the save", 10, () -> midlet.hasSaveFile && !midlet.busy );
    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the game", 5, () -> midlet.screenState == midlet.stateGame );

    Phone.play( 11, 27 );
    Phone.waitFor( "the computer's move", 30, () -> midlet.sideToMove == 0 && !midlet.animating );
    // A second save asks to overwrite the first.
    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the game menu", 5, () -> midlet.menuType == 5 );
    Phone.press( Phone.FIRE );
    Phone.waitFor( "the question", 5, () -> midlet.menuType == 6 && midlet.menuItems[ 6 ][ 0 ] == 29 );
    Phone.press( Phone.LEFT_SOFT );
    Phone.waitFor( "the save", 10, () -> midlet.menuType == 5 && !midlet.busy );
    // Copied now, since quitting sets midlet.board to null.
    byte[] pieces = midlet.board.pieces.clone();
    int ply = midlet.board.ply;

    // Two steps down from the first entry reach quitting, which asks before it leaves.
    Phone.press( Phone.DOWN, Phone.DOWN, Phone.FIRE );
    Phone.waitFor( "the question", 5, () -> midlet.menuType == 6 );
    Phone.press( Phone.LEFT_SOFT );
    Phone.waitFor( "the main menu", 10, () -> midlet.menuType == 0 && midlet.board == null );

    Phone.press( Phone.DOWN );
    // Index 1 is Continue, which the main menu skips unless a game is saved.
    assertEquals( 1, midlet.selectedOption[ 0 ] );
    Phone.press( Phone.FIRE );
    Phone.waitFor( "the continued game", 20, () -> midlet.screenState == midlet.stateGame );
    assertArrayEquals( pieces, midlet.board.pieces );
    assertArrayEquals( pieces, midlet.board.boardPieces );
    assertEquals( ply, midlet.board.ply );
    assertEquals( 1, midlet.playerBlackLevel );
    assertEquals( "Game continued: White to move", midlet.board.statusText );
    // The game goes on: white moves, the computer answers.
    Phone.play( 6, 21 );
    Phone.waitFor( "the computer's move", 30, () -> midlet.sideToMove == 0 && !midlet.animating );
    // 6 to 21 is g1.f3, so ply grows by two with the computer's reply.
    assertEquals( ply + 2, midlet.board.ply );
  }
}
