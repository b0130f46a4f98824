package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import belrador.MainPRG;

/**
 * Starts the game in MicroEmulator without a window, as its Headless runner does, and plays it with keys.
 */
public class Phone
{
  /** key codes of the emulator's phone */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /**
   * Set once by start() and shared by every test in the same JVM, so each test begins from the
   * game state the previous one left.
   */
  public static MainPRG midlet;

  /**
   * @return MainPRG The game, started once for this test JVM on a 240x320 screen.
   */
  public static synchronized MainPRG start() throws Exception
  {
    // The emulator is started only once per JVM; later calls return the running game unchanged.
    if ( midlet == null )
    {
      // The cast to MainPRG below only succeeds if the game class comes from the test's own class
      // loader.
      Headless.main( new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "belrador.MainPRG" } );
      // The MIDlet can still be missing when main returns; this polls every 50 ms with no time
      // limit.
      while ( MIDletBridge.getCurrentMIDlet() == null )
        Thread.sleep( 50 );
      midlet = ( MainPRG )MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  /**
   * Presses and lets go of each key, as a thumb does.
   */
  public static void press( int... codes ) throws Exception
  {
    for ( int code : codes )
    {
      // The pauses let the game's own thread see the press and the release separately: held 150
      // ms, then 250 ms before the next key.
      midlet.canvas.keyPressed( code );
      Thread.sleep( 150 );
      midlet.canvas.keyReleased( code );
      Thread.sleep( 250 );
    }
  }

  /**
   * Waits up to the given seconds for the condition.
   */
  public static void waitFor( String what, int seconds, BooleanSupplier condition ) throws Exception
  {
    // The long multiplication keeps large second counts from overflowing int; 30 seconds gives
    // 30000 ms.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while ( !condition.getAsBoolean() )
    {
      // The condition is tested before the deadline, so one that is already true passes even with
      // 0 seconds.
      if ( System.currentTimeMillis() > end )
        throw new AssertionError( "waited for " + what );
      Thread.sleep( 50 );
    }
  }

  /**
   * Starts the game and goes to the main menu: the language turns RIGHT the given times, sound on or off.
   */
  public static MainPRG mainMenu( int turns, boolean sound ) throws Exception
  {
    start();
    // The language label's colour cycles only in the language chooser.
    waitFor( "the language chooser", 30, () -> midlet.colorIndex != 0 );
    for ( int turn = 0; turn < turns; turn++ )
    {
      press( RIGHT );
      // An extra 600 ms after each language turn, on top of press's own pauses.
      Thread.sleep( 600 );
    }
    press( FIRE );
    waitFor( "the sound question", 10, () -> midlet.starting_game && midlet.menuType == 2 );
    if ( sound )
      press( RIGHT );
    press( LEFT_SOFT );
    waitFor( "the main menu", 10, () -> !midlet.starting_game && midlet.menuType == 0 );
    return midlet;
  }

  /**
   * From the main menu, starts a game of the given levels (0 a human).
   */
  public static void newGame( int whiteLevel, int blackLevel ) throws Exception
  {
    press( FIRE );
    waitFor( "the game setup", 10, () -> midlet.menuType == 1 && midlet.screenState == midlet.stateMenu );
    // RIGHT once per level on white's entry; DOWN, DOWN, LEFT come between the two entries, then
    // black's levels the same way.
    for ( int step = 0; step < whiteLevel; step++ )
      press( RIGHT );
    press( DOWN, DOWN, LEFT );
    for ( int step = 0; step < blackLevel; step++ )
      press( RIGHT );
    press( FIRE );
    waitFor( "the background chooser", 10, () -> midlet.menuType == 3 && midlet.screenState == midlet.stateMenu );
    press( FIRE );
    waitFor( "the game", 20, () -> midlet.screenState == midlet.stateGame );
  }

  /**
   * Moves the cursor of the 3D board's first view to a square, then presses FIRE.
   */
  public static void fireAt( int square ) throws Exception
  {
    // Squares run 0 to 63 with the file as square % 8; UP adds 8 and DOWN subtracts 8. From 12 to
    // 28 the files match (4), so this is two UPs and no side steps.
    int at = midlet.selectingPiece ? midlet.cursorSquare : midlet.moveTo;
    for ( ; at % 8 < square % 8; at++ )
      press( RIGHT );
    for ( ; at % 8 > square % 8; at-- )
      press( LEFT );
    for ( ; at < square; at += 8 )
      press( UP );
    for ( ; at > square; at -= 8 )
      press( DOWN );
    press( FIRE );
  }

  /**
   * Plays a human move from one square to another and waits until it is on screen.
   */
  public static void play( int from, int to ) throws Exception
  {
    // The side is read before the move; the wait ends once the side has changed and the animation
    // is over.
    int side = midlet.sideToMove;
    fireAt( from );
    fireAt( to );
    waitFor( "the move", 10, () -> midlet.sideToMove != side && !midlet.animating );
  }
}
