/*
 * Runs a chess game as a phone application on one worker thread, started by the constructor, that
 * performs everything in order. That thread loads resources and shows the logo, splash and
 * language ring, then runs blocking menu loops. From the menus it starts a game: a Board is
 * created, playGame alternates between cursor input for a human side and searchBestMove for a
 * computer side, and animateMove flies each piece across a projected 3D board or a flat 2D board.
 * All drawing goes into canvas.buffer and is shown by canvas.redraw, so the public fields below
 * are the state that the drawing methods, loops and key handlers share. The game state can be
 * written to and read back from a record store.
 */
package belrador;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Board;
import unnamed.GameCanvas;
import unnamed.MenuManager;
import unnamed.Move;
import unnamed.SpriteRenderer;

public class MainPRG extends MIDlet implements Runnable
{
  /**
   * startApp makes the canvas the current screen of this display, and pauseApp clears it again.
   */
  public Display        display;
  /** the main class implementing a drawable area */
  public GameCanvas     canvas;
  /**
   * Holds images in numbered slots (the slot fields below). Its graphics target is switched
   * between canvas.buffer and other targets, so most drawing methods set renderer.graphics before
   * they draw.
   */
  public SpriteRenderer renderer;
  /**
   * Plays the menu music. Its volume field stays between 0 and 100; the volume menu moves it in
   * steps of 10 and never below 20.
   */
  public MenuManager    menuManager;
  /**
   * Exists only while startGame runs and is set to null afterwards. runMenu(5) reads it, so the
   * in-game menu is only reachable during a game.
   */
  public Board          board;

  /**
   * Every menu, text screen and game loop runs on this thread and blocks it with sleeps until it
   * is left.
   */
  public Thread  gameThread = null;
  /**
   * Set by startApp and read nowhere else in this class.
   */
  public boolean started = false;
  /**
   * True while searchBestMove deepens its search; paintBoard then draws the search progress
   * header.
   */
  public boolean searching = false;
  /**
   * Loading progress on a 0..256 scale. addLoadProgress caps it at 256, and paintLoading draws
   * value * 6 >> 4 pixels, so 256 fills the 96 pixel bar.
   */
  public int     loadProgress;

  /*- table of possible menus (one menu for each column) */
  public int     columnCount = 7;
  /**
   * Item counts per menu, indexed by menu number: 0 main, 1 game setup, 2 sound, 3 background, 4
   * volume, 5 in-game, 6 yes/no confirmation.
   */
  public int[]   itemsPerColumn = {5, 6, 2, 2, 2, 3, 1};
  /**
   * Each entry is an index into texts, drawn as a framed button; -1 marks a value item drawn by
   * drawMenuArrows or a spot where a panel draws a label. handleMenuAction swaps the text index of
   * menu 6 before each confirmation.
   */
  public int[][] menuItems = {
    { 0,  1,  2,  3,  4},
    {-1, -1, -1, -1, -1, -1},
    { 2, -1},
    {-1, -1},
    {27, -1},
    {16,  3, 17},
    {-1}
  };
  /**
   * Screen y of every menu item, filled by layoutColumns at startup.
   */
  public int[][] menuPositions = new int[columnCount][];
  /**
   * Menu currently shown. The key, action and drawing methods all branch on it.
   */
  public int     menuType;
  /**
   * Selected item for each menu. runMenu resets the entry to 0 or 1 each time the menu is opened.
   */
  public int[]   selectedOption = new int[columnCount];

  /*- word data */
  public String[] texts;

  /**
   * Spacing accepted by the layoutColumns search in runStartup; drawPlayerPanels sizes its boxes
   * with it.
   */
  public int itemSpacing;
  /**
   * Font height plus 2, set by layoutColumns; also the height of each menu button box.
   */
  public int itemHeight;

  /**
   * Sound id passed to every menuManager load, play and stop call.
   */
  public int  menuId = 0;
  /*- animation data */
  public int  frameCount = 8;
  /**
   * Width of one selector frame: the selector sheet holds frameCount frames side by side.
   */
  public int  selectorWidth;
  /**
   * Half the selector sheet height, used to centre the selector vertically on an item.
   */
  public int  selectorHeight;
  /**
   * Selector frame 0..frameCount-1, advanced every 100 ms by advanceFrame.
   */
  public int  animFrame;
  /**
   * Time of the last frame change, compared in advanceFrame.
   */
  public long lastFrameTime;

  /**
   * True only while switchTo2D or switchTo3D loads images, so paintLoading shows the view-switch
   * caption instead of the plain loading text.
   */
  public boolean inGame = false;

  /*- save file data */
  public String saveName = "karpov";
  /**
   * Fixed record length in bytes. saveGame writes 24 + 1 + 4 + 4 + 1 = 34 bytes of settings, 128
   * of board, 4096 * 4 = 16384 of history and 32 of captures, 16578 in all, and the rest stays
   * zero.
   */
  public int    saveSize = 20000;
  /**
   * Id of the record written last; loadGame recomputes it from getNextRecordID.
   */
  public int    recordId;
  /**
   * Read cursor shared by readInt, readShort and readByte; each advances it by the bytes it
   * consumes.
   */
  public int    readPos = 0;

  /*- text screens */
  public String[] wrapBuffer;
  /**
   * Wrapped lines of the help or credits screen, or null when no text screen is open.
   */
  public String[] textLines = null;
  /**
   * Keeps the showTextScreen loop running; cleared by an exit key or by drawTextScreen once the
   * last line scrolls above textLimit.
   */
  public boolean  readingText = false;
  /**
   * Y of the first text line; lowered by scrollSpeed each frame, so the text moves up.
   */
  public int      textY;
  /**
   * Topmost y at which text lines are drawn: the height of the vertical arrow image.
   */
  public int      textLimit;
  /**
   * Speed used when no scroll key is held.
   */
  public int      scrollMin = 2;
  /**
   * Speed limit in both directions; holding up can drive scrollSpeed down to -scrollMax, which
   * scrolls back.
   */
  public int      scrollMax = 5;
  /**
   * Current pixels per frame, changed by the up and down keys in showTextScreen.
   */
  public int      scrollSpeed = scrollMin;

  /*- sprite storage slots */
  public int slotBackground = 0;
  /**
   * Board backdrop image, loaded for the 3D view and released in 2D.
   */
  public int slotBkg = 1;
  /**
   * Frame tiles image; loadCornice also loads a strip description into this slot.
   */
  public int slotCornice = 2;
  /**
   * Passed to renderer.loadStrip along with the frame image.
   */
  public int corniceData = 0;
  /**
   * Animated selector sheet.
   */
  public int slotSelector = 3;
  /**
   * Horizontal arrow used beside menu values.
   */
  public int slotArrow = 4;
  /**
   * Logo shown on larger screens only (densityCode above 0).
   */
  public int slotLogo = 5;
  /**
   * Vertical arrows drawn above and below the scrolling text.
   */
  public int slotArrowVert = 6;
  /**
   * First of six 3D board images (slots 10..15), or the single 2D board; slots 8 and 9 hold the
   * file letters and rank numbers.
   */
  public int slotBoard = 10;
  /**
   * White piece sprites sit at this base plus the piece type 1..6, so slots 21..26 are used.
   */
  public int slotWhitePieces = 20;
  /**
   * Black piece sprites, slots 31..36 in the same order.
   */
  public int slotBlackPieces = 30;
  /**
   * Shadow strip drawn under a flying piece.
   */
  public int slotShadow = 40;
  /**
   * Palette previews: white at slotPalettes + i and black at slotPalettes + paletteEnd + i, slots
   * 50..55 with three palettes.
   */
  public int slotPalettes = 50;
  /**
   * Scaled background previews for the background menu, slots 60..63.
   */
  public int slotBkgPreview = 60;
  /**
   * View index 0..11; the view angle is boardView * 30 degrees. In 2D only views 0 and 6 are set,
   * because rotation keys only act in 3D.
   */
  public int boardView;
  /**
   * Maps a view to one of the six 3D board images: view 0 uses the plain 0 image, 1 the 30, 2 the
   * 60, 3..5 the same three with the inverse palette; views 6..11 repeat the same images.
   */
  public int[] boardSpriteOffset = {0, 1, 4, 2, 3, 5, 0, 1, 4, 2, 3, 5};
  /**
   * OR'ed into the anchor of the 3D board image; with all entries zero the anchor stays 3.
   */
  public int[] boardViewFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Time of the last cursor blink toggle.
   */
  public long    blinkTime;
  /**
   * Cursor visibility, toggled every 300 ms by drawBlinkingCursor.
   */
  public boolean blinkOn = false;
  /**
   * True while animateMove flies a piece; drawBlinkingCursor then draws the moving piece instead
   * of the cursor.
   */
  public boolean animating;
  /**
   * Pixels by which pieces are pushed down in 3D and in the captures dialog.
   */
  public int     shadowDepth = 3;
  /**
   * Per view x offset subtracted from the 3D board image position.
   */
  public int[]   offsetX = {0, 5, -5, 0, 5, -5, 0, 5, -5, 0, 5, -5};
  /**
   * Per view y offset subtracted from the 3D board image position.
   */
  public int[]   offsetY = {-13, -16, -15, -13, -15, -16, -13, -16, -15, -13, -15, -16};
  /**
   * Vertical shift applied both to the 3D board image and to every projected point, so pieces stay
   * aligned with the board.
   */
  public int     boardOffsetY = -6;
  /**
   * Enables the file and rank labels in redrawBoard.
   */
  public boolean showBorder = true;

  /*- sprite palette data */
  public byte[] paletteInverse = new byte[768];
  /**
   * Palette buffer of 768 bytes, room for 256 three-byte colours; loadPieceSet reloads it for
   * white and then for black.
   */
  public byte[] paletteBuffer = new byte[768];

  /*- 3D camera data */
  public int squareSize = 800;
  /**
   * With 800 units per square the board spans -3200..3200 on x and z around the origin.
   */
  public int squareSizeHalf = squareSize >> 1;
  /**
   * Negative, so projectPoint mirrors the projected offsets.
   */
  public int focalLength;
  /**
   * The lookat fields are added to every point before projection; setCamera fills them.
   */
  public int lookatX;
  public int lookatY;
  public int lookatZ;
  /**
   * cosAngle and sinAngle tilt the camera; 84² + 96² is close to 128², the scale projectPoint uses
   * for x.
   */
  public int cosAngle;
  public int sinAngle;
  /**
   * Row and column step per view pointing from a square toward the viewer; drawNearbyPieces walks
   * them to repaint pieces that must overlap a drawing.
   */
  public int[][] directions = {
    {-1, 0}, {-1, 1}, {-1, 1},
    {0,  1},
    {1,  1}, {1,  1}, {1,  0},
    {1, -1}, {1, -1},
    {0, -1},
    {-1, -1}, {-1, -1}
  };

  /*- 2D board and cursor data */
  public int     smallSize = 28;
  /**
   * 2D square size in pixels; the 2D board is 8 * 28 = 224 pixels wide.
   */
  public int     smallSizeHalf = smallSize / 2;
  /**
   * Scratch 3D point: filled by the caller, changed in place by rotatePoint and read by
   * projectPoint.
   */
  public int[]   point3 = new int[3];
  /**
   * Screen result of projectPoint; the next projection overwrites it, so callers copy it out at
   * once.
   */
  public int[]   pixel = new int[3];
  /**
   * Square 0..63 under the cursor, or -1 when both sides are computers.
   */
  public int     cursorSquare;
  /**
   * Destination square while a piece is selected, -1 otherwise.
   */
  public int     moveTo;
  /**
   * True while the player picks a source square; false while the arrow keys move moveTo.
   */
  public boolean selectingPiece;
  /**
   * Chooser position 1..4 while a promotion is picked.
   */
  public int     promoteToType;
  /**
   * Side whose piece icons the promotion chooser shows.
   */
  public int     piecePromotionSide;
  /**
   * Flying piece x: world units in 3D, screen pixels in 2D.
   */
  public int     movingX;
  /**
   * Height of the flying piece above the board, in world units.
   */
  public int     movingY;
  /**
   * Flying piece z in world units in 3D; in 2D it holds the screen y.
   */
  public int     movingZ;
  /**
   * Type of the flying piece, taken off its source square during the flight.
   */
  public byte    movingPiece;
  /**
   * Side of the flying piece.
   */
  public byte    movingSide;
  /**
   * Frame of the shadow strip drawn under the flying piece.
   */
  public int     moveShadowIndex;
  /**
   * Set when the in-game menu asks to leave; animations, searches and playGame stop when they see
   * it.
   */
  public boolean aborted;
  /**
   * boxWidth and boxHeight are inputs of drawBoxOutline. Each panel drawer sets them first, and
   * drawMenuArrows reads the width left by drawBackgroundPanel.
   */
  public int     boxWidth;
  public int     boxHeight;
  /**
   * Frame tile size 2^cellShift, computed by loadCornice.
   */
  public int     cellSize;
  /**
   * Frame border size 2^borderShift, computed by loadCornice; it also pads menus and text
   * positions.
   */
  public int     borderSize;
  /**
   * Exponent of the tile size: 64 pixels by default, 16 on screens below 176 pixels
   * (setScreenTier).
   */
  public int     cellShift = 6;
  /**
   * Exponent of the border size: 16 pixels by default, 4 on small screens.
   */
  public int     borderShift = 4;
  /**
   * True while saveGameWithMessage shows its box, which hides the menu selector.
   */
  public boolean busy;

  /*- captured pieces */
  public byte[][] captured = new byte[2][16];

  /*- sprite size data */
  public int pieceSpriteHeight;
  /**
   * Widest and tallest white piece sprite, recomputed by loadPieceSet.
   */
  public int pieceSpriteWidth;
  /**
   * Shadow strip height; each shadow frame is a shadowSize square.
   */
  public int shadowSize;
  /**
   * Number of palettes per colour, so palette choices run 0..paletteEnd-1.
   */
  public int paletteEnd = 3;
  /**
   * Chosen white palette, bounded by the setup menu arrows.
   */
  public int paletteWhites = 0;
  /**
   * Chosen black palette.
   */
  public int paletteBlacks = 0;
  /**
   * Number of background images, named 0.png to 3.png.
   */
  public int bkgCount = 4;
  /**
   * Chosen background 0..bkgCount-1.
   */
  public int bkgIndex = 0;

  /*- thinking time data */
  public long timeComputer;
  /**
   * Milliseconds spent by the human side, summed by recordTime.
   */
  public long timePlayer;
  /**
   * Start time of the current interval in recordTime.
   */
  public long lastTime;
  /**
   * Count of recordTime calls.
   */
  public int  timeDepth;

  /**
   * Side to move; flipped with 1 - sideToMove after every move, so it alternates between two
   * values.
   */
  public int     sideToMove = 0;
  /**
   * Copy of board.boardPieces made at the start of each game frame.
   */
  public byte[]  pieceData = new byte[64];
  /**
   * Copy of board.boardColors made at the start of each game frame.
   */
  public byte[]  pieceOwnerData = new byte[64];
  /**
   * 0 means a human plays white; 1..4 is the computer level, used as the maximum search depth.
   */
  public int     playerWhiteLevel = 0;
  /**
   * Same for black; the defaults give a human white and a level 1 computer black.
   */
  public int     playerBlackLevel = 1;
  /**
   * True for the projected 3D view, false for the flat 2D board.
   */
  public boolean is3D;
  /**
   * Search progress on a 0..256 scale for the header bar.
   */
  public int     searchPercent;
  /**
   * Progress at the start of the current depth.
   */
  public int     prevPercent;
  /**
   * Expected progress after the current depth, capped at 256.
   */
  public int     nextPercent;
  /**
   * drawTimedHint shows its hint for 2500 ms after this time; 0 hides it at once.
   */
  public long    idleSince;
  /**
   * Set after moves and menu returns; playGame clears it on the human side.
   */
  public boolean needsRedraw;
  /**
   * Minimum box width of menu buttons, 5/8 of the screen width, set by drawMenuButton.
   */
  public int     minPanelWidth;

  /*- information about the type of screen currently shown */
  public int stateSplash = 0;
  /**
   * The screen state values are plain fields compared against screenState.
   */
  public int stateMenu = 1;
  public int stateLoading = 2;
  public int stateText = 3;
  public int stateGame = 4;
  public int stateDialog = 5;
  /**
   * Kind of screen shown; loading, menu and game methods swap it and restore it.
   */
  public int screenState;

  /**
   * Volume used when sound is switched on in the sound menu.
   */
  public int     defaultVolume = 90;
  /**
   * True only during the sound menu shown at startup, which changes its labels and its confirm
   * action.
   */
  public boolean starting_game;
  /**
   * Whether a saved game exists; the main menu skips its continue item when false.
   */
  public boolean hasSaveFile;
  /**
   * Screen size class 0..3 from setScreenTier; it picks the text font, the logo and the language
   * ring radius.
   */
  public int     densityCode;
  /**
   * Set once the startup reaches the menus; pauseApp does nothing before that.
   */
  public boolean isStarted = false;

  /*- language text data */
  public int    textBufferSize = 6000;
  /**
   * Raw text file bytes; loadText fills it with line feeds first so the end of short files reads
   * as line ends.
   */
  public byte[] textBuffer = new byte[textBufferSize];

  /*- codes and names of languages */
  public String[]  langCodes = {"E",          "I",         "F",         "D",       "S",        "P"};
  /**
   * langCodes name the resource files and langNames are shown in the language ring;
   * runLanguageMenu returns a 1-based index, hence langCodes[langIndex - 1].
   */
  public String[]  langNames = {"English",    "Italiano",  "Francais",  "Deutsch", "Espanol",  "Portugues"};
  /**
   * Disabled languages get an empty frame in the ring and cannot be chosen.
   */
  public boolean[] langEnabled = {true, true, true, true, true, true};
  /**
   * Chosen language, 1-based after runLanguageMenu.
   */
  public int       langIndex = 0;
  /**
   * Degrees the ring turns per frame, so one 60 degree step takes 10 frames.
   */
  public int       ringStep = 6;
  /**
   * Position in colorTable for the animated label; it sweeps forward and back.
   */
  public int       colorIndex = 0;
  /**
   * Colours cycled through by drawAnimatedLabel and the ring highlight.
   */
  public int[]     colorTable = {0xFE3A0F, 0xFB8E9A, 0xFBE407, 0x7FD331, 0x7230D2};
  /**
   * Direction of the colorIndex sweep.
   */
  public boolean   colorRising = true;

  /**
   * Builds display, canvas, renderer and music objects in dependency order, then starts the worker
   * thread, which uses all of them.
   */
  public MainPRG()
  {
    display = Display.getDisplay( this );
    canvas = new GameCanvas( this );
    renderer = new SpriteRenderer( canvas );
    menuManager = new MenuManager( renderer );
    canvas.setFullScreenMode( true );
    canvas.setTiming( 500, 500 );
    // The thread starts last because run immediately uses canvas and renderer.
    gameThread = new Thread( this );
    gameThread.start();
  }

  public void run()
  {
    // Full screen is set again on the worker thread before the startup sequence.
    canvas.setFullScreenMode( true );
    runStartup();
  }

  /**
   * Draws the loading progress bar and its caption.
   */
  public final void paintLoading( Graphics g )
  {
    // Centres the bar: width 6 units of 16 pixels is 96 pixels, half of it 48.
    int x = canvas.centerX - 48;
    drawGradientBar( g, 6, x, canvas.centerY + 1, loadProgress );
    // During a view switch is3D still holds the old view, so a true value means the 2D view is
    // being loaded.
    if ( inGame )
    {
      if ( is3D )
      {
        renderer.drawString( texts[ 24 ] + " 2D...", x, canvas.centerY - 1, 36 );
        return;
      }
      renderer.drawString( texts[ 24 ] + " 3D...", x, canvas.centerY - 1, 36 );
      return;
    }
    renderer.drawString( texts[ 18 ], x, canvas.centerY - 1, 36 );
  }

  /**
   * Shows the in-game menu.
   *
   * @return boolean True if the game has to be left.
   */
  public final boolean showGameMenu()
  {
    // runMenu changes screenState, so the game screen state is saved and restored.
    int oldState = screenState;
    canvas.prepareScreen();
    // True when the player chose to leave the game; handleGameKeys stores it in aborted.
    boolean break_game = runMenu( 5 );
    screenState = oldState;
    if ( !break_game )
    {
      // The 2D view has no backdrop image in redrawBoard, so the menu picture is painted over
      // first.
      if ( !is3D )
        drawBackground( canvas.buffer );
      redrawBoard();
      canvas.redraw();
    }
    // Restarts the hint timer so drawTimedHint shows its hint again for 2500 ms.
    idleSince = System.currentTimeMillis();
    needsRedraw = true;
    return break_game;
  }

  /**
   * Waits until the star key is pressed.
   */
  public final void waitForKeyPress()
  {
    // Despite its name, becomes true once the star key is seen and ends the polling loop.
    boolean wait = false;
    stopMenuMusic();
    canvas.redraw();
    while ( !wait )
    {
      try
      {
        // Polls every 100 ms; an interrupt only shortens one wait.
        Thread.sleep( 100 );
      }
      catch ( InterruptedException ie )
      {
      }
      wait = canvas.isKeyDown( Canvas.KEY_STAR );
    }
    // Clears the key state so the star press does not reach the next screen.
    canvas.clearKeys();
    canvas.keyWait = false;
    canvas.redraw();
  }

  /**
   * Shifts the magnitude of a value right, keeping its sign.
   */
  public static int shiftSigned( int value, int amount )
  {
    // Rounds toward zero, unlike >> on negatives: -5 >> 1 is -3, but shiftSigned(-5, 1) is -2, so
    // opposite directions move by equal amounts.
    if ( value > 0 )
      return value >> amount;
    if ( value < 0 )
      return -( -value >> amount );
    return 0;
  }

  /**
   * Paints the game screen overlays.
   */
  public final void paintBoard( Graphics g )
  {
    // Draws on top of the finished board image on every repaint of the game screen.
    renderer.graphics = g;
    g.setClip( 0, 0, canvas.width, canvas.height );
    // w is half the width of the sprite in slot slotWhitePieces + 1 (loaded from p.png), placing
    // the turn icon 4 pixels from the left edge.
    int w = renderer.getWidth( slotWhitePieces + 1 ) >> 1;
    // The 2D sprites are centred on y, so y is raised 2 more pixels for them.
    int y = renderer.getHeight( slotWhitePieces + 1 ) - 2;
    if ( !is3D )
      y -= 2;
    // icon of the player to move
    drawPiece( g, sideToMove == board.white, board.pawn, 4 + w, y );

    // promotionMode 1 means the promotion chooser must be visible.
    if ( board.promotionMode == 1 )
      drawSelectionFrame( g );

    if ( searching )
      drawBoardHeader( g );

    // Centres the status text vertically in the bottom border strip.
    renderer.drawString( board.statusText, canvas.centerX, canvas.height - 2 - ( borderSize >> 1 ), 3 );

    // Drawn last so the hint lies over everything else.
    drawTimedHint();
  }

  /**
   * Logo displayed on startup.
   *
   * @param release TRUE to release the logo when finished showing
   */
  public final void showLogo( boolean release )
  {
    // Loaded into slot 0, the same slot as the menu background.
    screenState = stateSplash;
    renderer.loadImage( 0, "/micrologo.png" );
    canvas.buffer.setClip( 0, 0, canvas.width, canvas.height );
    canvas.buffer.setColor( 0 );
    canvas.buffer.fillRect( 0, 0, canvas.width, canvas.height );
    renderer.graphics = canvas.buffer;
    renderer.drawImage( 0, canvas.centerX, canvas.centerY, 3 );
    // Released only after this redraw has shown it.
    canvas.redraw();
    // Startup keeps the logo (release false) so showSplash can draw it in the corner; the closing
    // call releases it.
    if ( release )
    {
      renderer.images[ 0 ] = null;
      System.gc();
    }
    // Keeps the logo up for two seconds before the transition.
    canvas.waitMillis( 2000 );
    canvas.transition( 0, 0, 0, 0, true );
  }

  /**
   * Show splash image.
   */
  public final void showSplash()
  {
    // Slot 0 still holds the logo from the first showLogo call, drawn at the top right over the
    // splash.
    screenState = stateSplash;
    canvas.buffer.setClip( 0, 0, canvas.width, canvas.height );
    renderer.graphics = canvas.buffer;
    canvas.prepareScreen();
    renderer.loadImage( 1, "/splash.png" );
    renderer.drawImage( 1, canvas.centerX, canvas.centerY, 3 );
    renderer.drawImage( 0, canvas.width - 1, 1, 24 );
    canvas.redraw();
    // The wait is measured from this draw, so the time spent releasing images counts toward the
    // three seconds.
    long start = System.currentTimeMillis();
    renderer.images[ 0 ] = null;
    renderer.images[ 1 ] = null;
    renderer.images[ 2 ] = null;
    System.gc();
    // Sleeps in 50 ms steps until 3000 ms have passed since the splash appeared.
    while ( System.currentTimeMillis() - start < 3000L )
      canvas.sleepMillis( 50 );
    canvas.transition( 0, 0, 0, 0, true );
  }

  /**
   * Add given amount to current loading progress indicator.
   */
  public final void addLoadProgress( int add )
  {
    // The repaint after each step lets the bar grow while loading blocks the worker thread.
    loadProgress = Math.min( 256, loadProgress + add );
    canvas.redraw();
  }

  /**
   * Change current screen state to 'loading' and return old screen state.
   */
  public final int pushScreenState()
  {
    // Callers keep the returned state for popScreenState; startGame drops it because playGame pops
    // straight to stateGame.
    int oldState = screenState;
    screenState = stateLoading;
    // Each loading phase starts with an empty bar.
    loadProgress = 0;
    drawBackground( canvas.buffer );
    canvas.redraw();
    return oldState;
  }

  /**
   * Completes the loading indicator and restores the given screen state.
   */
  public final void popScreenState( int oldState )
  {
    // Shows a full bar for one repaint before switching to the next screen.
    loadProgress = 256;
    canvas.redraw();
    screenState = oldState;
  }

  public final void loadMenuMusic()
  {
    // Loads the menu music under menuId; the final argument is passed through unchanged.
    menuManager.load( menuId, "/menu", 1 );
  }

  public final void stopMenuMusic()
  {
    menuManager.stop( menuId );
  }

  /**
   * Draw background image.
   */
  public final void drawBackground( Graphics g )
  {
    // The solid colour covers any screen area outside the centred background image.
    g.setClip( 0, 0, canvas.width, canvas.height );
    g.setColor( 0xA79273 );
    g.fillRect( 0, 0, canvas.width, canvas.height );
    // Leaves the renderer drawing into g for the callers that draw next.
    renderer.graphics = g;
    renderer.drawImage( slotBackground, canvas.centerX, canvas.centerY, 3 );
  }

  /**
   * Release menu images.
   */
  public final void releaseSprites()
  {
    // Frees the menu-only images once the main menu closes.
    renderer.images[ slotCornice ] = null;
    renderer.images[ slotArrow ] = null;
    renderer.images[ slotArrowVert ] = null;
    // Mirrors loadSelectorSprites, which loads the logo only when densityCode is above 0.
    if ( densityCode > 0 )
      renderer.images[ slotLogo ] = null;
    renderer.images[ slotSelector ] = null;
  }

  /**
   * Release the palette preview images.
   */
  public final void releasePalettePreviews()
  {
    // Each palette index owns two slots: white at slotPalettes + loop, black at slotPalettes +
    // paletteEnd + loop.
    for ( int loop = 0; loop < paletteEnd; loop++ )
    {
      renderer.images[ slotPalettes + loop ] = null;
      renderer.images[ slotPalettes + paletteEnd + loop ] = null;
    }
  }

  /**
   * Load palettes and palette preview images.
   */
  public final void loadPalettePreviews()
  {
    // Shows the loading screen while 2 * paletteEnd preview images are built.
    int oldState = pushScreenState();
    for ( int loop = 0; loop < paletteEnd; loop++ )
    {
      // The palette is read into paletteBuffer, then the same piece image is loaded recoloured
      // with it.
      renderer.loadPalette( "/pieces/palette_w" + loop + ".act", paletteBuffer );
      renderer.loadImage( slotPalettes + loop, "/pieces/tri/k.png", paletteBuffer, 1 );
      // With paletteEnd 3 each step adds 128 / 3 = 42, so six steps reach 252 and popScreenState
      // completes the bar.
      addLoadProgress( 128 / paletteEnd );
      renderer.loadPalette( "/pieces/palette_b" + loop + ".act", paletteBuffer );
      renderer.loadImage( slotPalettes + paletteEnd + loop, "/pieces/tri/k.png", paletteBuffer, 1 );
      addLoadProgress( 128 / paletteEnd );
    }
    popScreenState( oldState );
  }

  /**
   * Load menu frame, arrow, logo and selector images.
   */
  public final void loadSelectorSprites()
  {
    // The frame images must load here first, because loadCornice sets borderSize, which
    // layoutColumns needs next.
    int oldState = pushScreenState();
    loadCornice();
    addLoadProgress( 30 );
    renderer.loadImage( slotArrow, "/arrow.png" );
    addLoadProgress( 30 );
    renderer.loadImage( slotArrowVert, "/arrow_v.png" );
    addLoadProgress( 30 );
    if ( densityCode > 0 )
    {
      renderer.loadImage( slotLogo, "/logomenu.png" );
      addLoadProgress( 30 );
    }
    renderer.loadPalette( "/pieces/palette_w1.act", paletteBuffer );
    renderer.loadImage( slotSelector, "/selector.png" );
    // The selector sheet holds frameCount frames in a row; drawSelector shifts it to show one
    // frame.
    selectorWidth = renderer.getWidth( slotSelector ) / frameCount;
    selectorHeight = renderer.getHeight( slotSelector ) >> 1;
    popScreenState( oldState );
  }

  /**
   * Computes the vertical positions of the items of every menu.
   *
   * @param spacing The spacing between menu items.
   *
   * @return boolean False if a menu does not fit on the screen.
   */
  public final boolean layoutColumns( int spacing )
  {
    // One menu row is a font line plus 2 pixels.
    itemHeight = renderer.fontHeights[ 0 ] + 2;
    for ( int col = 0; col < columnCount; col++ )
    {
      menuPositions[ col ] = new int[ itemsPerColumn[ col ] ];
      // A menu of n items has n - 1 gaps; 5 items of 16 pixels with spacing 34 need 80 + 136 = 216
      // pixels.
      int height = itemsPerColumn[ col ] * itemHeight + ( itemsPerColumn[ col ] - 1 ) * spacing;
      // With the top and bottom borders the menu must fit the screen height, else runStartup
      // retries with smaller spacing.
      if ( height + 2 * borderSize > canvas.height )
        return false;
      // Subtraction binds before the shift, so this centres the menu: (height - menu height) / 2.
      int pos = canvas.height - height >> 1;
      // The setup menu is moved up to half of its centred top offset.
      if ( col == 1 )
        pos /= 2;
      for ( int row = 0; row < itemsPerColumn[ col ]; row++ )
        menuPositions[ col ][ row ] = pos + row * ( itemHeight + spacing );
    }
    return true;
  }

  /**
   * Advance the animation by one frame if more than 100 ms have passed
   * since the last frame.
   */
  public final void advanceFrame( long time )
  {
    // Advances at most one frame per call, so the selector animates at about 10 frames per second
    // however often it is called.
    if ( time - lastFrameTime > 100L )
    {
      animFrame = ( animFrame + 1 ) % frameCount;
      lastFrameTime = time;
    }
  }

  /**
   * Draws the animated selector on both sides of a menu item.
   */
  public final void drawSelector( Graphics g, String text, int y )
  {
    // Uses the same width rule as drawMenuButton, so the two selector halves sit just outside the
    // button frame.
    int width = Math.max( minPanelWidth, renderer.stringWidth( text ) + 2 * borderSize );
    // Centres the two-row selector on the middle of the text line.
    int top = y + ( renderer.fontHeights[ 0 ] >> 1 ) - selectorHeight;

    // left side of selector
    int leftX = Math.max( canvas.centerX - ( width >> 1 ) - borderSize - ( borderSize >> 1 ) - selectorWidth + 2, 0 );
    // The left half is clamped to x 0; the clip shows one frame, and shifting the sheet left by
    // animFrame frames places that frame in it.
    g.setClip( leftX, top, selectorWidth, 2 * selectorHeight );
    renderer.graphics = g;
    renderer.drawImage( slotSelector, leftX - animFrame * selectorWidth, top, 20 );

    // right side of selector
    int rightX = Math.min( canvas.centerX + ( width >> 1 ) + borderSize + ( borderSize >> 1 ) - 2, canvas.width - selectorWidth );
    g.setClip( rightX, top, selectorWidth, 2 * selectorHeight );
    // The right half plays the frames in reverse order, so both halves animate as mirror images.
    renderer.drawImage( slotSelector, rightX - ( frameCount - 1 - animFrame ) * selectorWidth, top, 20 );

    // Restores the full clip for later drawing.
    g.setClip( 0, 0, canvas.width, canvas.height );
  }

  /**
   * Sets the current menu and changes the screen state to 'menu'.
   *
   * @param menu Menu number.
   * @param redraw true to repaint background and menu items.
   */
  public final void setMenuType( int menu, boolean redraw )
  {
    menuType = menu;
    screenState = stateMenu;
    // A false redraw leaves the buffer untouched, used when the screen is about to change anyway.
    if ( redraw )
    {
      drawBackground( canvas.buffer );
      drawMenuItems( canvas.buffer );
    }
  }

  /**
   * Decreases the value of the selected menu option.
   */
  public final void moveSelectionBack( int item )
  {
    // Setup menu items 1 and 4 are the player levels, 2 and 5 the palettes; each stops at its
    // lower bound.
    if ( menuType == 1 && item == 1 )
    {
      if ( playerWhiteLevel > 0 )
        playerWhiteLevel--;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 1 && item == 2 )
    {
      if ( paletteWhites > 0 )
        paletteWhites--;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 1 && item == 4 )
    {
      if ( playerBlackLevel > 0 )
        playerBlackLevel--;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 1 && item == 5 )
    {
      if ( paletteBlacks > 0 )
        paletteBlacks--;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 2 && item == 1 )
    {
      if ( menuManager.volume > 0 )
      {
        menuManager.volume = 0;
        menuManager.stop( menuManager.current );
        drawBackground( canvas.buffer );
        drawMenuItems( canvas.buffer );
      }
    }
    else if ( menuType == 3 )
    {
      if ( bkgIndex > 0 )
      {
        bkgIndex--;
        drawMenuItems( canvas.buffer );
      }
    }
    else if ( menuType == 4 && item == 1 )
    {
      // Volume steps down by 10 and stays at 20 or more, matching the arrow shown by
      // drawMenuArrows.
      if ( menuManager.volume > 20 )
      {
        menuManager.volume -= 10;
        menuManager.setVolume( menuManager.current, menuManager.volume );
        drawBackground( canvas.buffer );
        drawMenuItems( canvas.buffer );
      }
    }
  }

  /**
   * Increases the value of the selected menu option.
   */
  public final void moveSelectionForward( int item )
  {
    // Levels stop at 4, palettes at paletteEnd - 1, backgrounds at bkgCount - 1 and volume at 100.
    if ( menuType == 1 && item == 1 )
    {
      if ( playerWhiteLevel < 4 )
        playerWhiteLevel++;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 1 && item == 2 )
    {
      if ( paletteWhites < paletteEnd - 1 )
        paletteWhites++;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 1 && item == 4 )
    {
      if ( playerBlackLevel < 4 )
        playerBlackLevel++;
      drawMenuItems( canvas.buffer );
    }
    if ( menuType == 1 && item == 5 )
    {
      if ( paletteBlacks < paletteEnd - 1 )
        paletteBlacks++;
      drawMenuItems( canvas.buffer );
    }
    else if ( menuType == 2 && item == 1 )
    {
      // Switching sound on restores defaultVolume and starts the menu music, looping (-1).
      if ( menuManager.volume == 0 )
      {
        menuManager.volume = defaultVolume;
        menuManager.play( menuId, menuManager.volume, -1 );
        drawBackground( canvas.buffer );
        drawMenuItems( canvas.buffer );
      }
    }
    else if ( menuType == 3 )
    {
      if ( bkgIndex < bkgCount - 1 )
      {
        bkgIndex++;
        drawMenuItems( canvas.buffer );
      }
    }
    else if ( menuType == 4 && item == 1 )
    {
      if ( menuManager.volume < 100 )
      {
        menuManager.volume += 10;
        menuManager.setVolume( menuManager.current, menuManager.volume );
        drawBackground( canvas.buffer );
        drawMenuItems( canvas.buffer );
      }
    }
  }

  /**
   * Called when the user confirms an option of the current menu.
   *
   * @return boolean True if the menu has to be closed.
   */
  public final boolean handleMenuAction( int item )
  {
    // Returns true to close the current menu; callers pass that up, so a true can close several
    // nested menus.
    boolean break_game = false;
    if ( menuType == 0 )
    {
      // game setup menu
      if ( item == 0 )
      {
        // Palette previews exist only while the setup menu runs, which draws them.
        loadPalettePreviews();
        runMenu( 1 );
        releasePalettePreviews();
        setMenuType( 0, true );
      }
      // continue the saved game
      else if ( item == 1 )
      {
        // Plays the saved game; when it ends the main menu is repainted.
        startGame( true );
        setMenuType( 0, true );
      }
      // sound menu
      else if ( item == 2 )
      {
        runMenu( 2 );
        setMenuType( 0, true );
      }
      else if ( item == 3 )
      {
        // display help screen
        showTextScreen( 1 );
        setMenuType( 0, true );
      }
      else if ( item == 4 )
      {
        // display credits screen
        showTextScreen( 0 );
        setMenuType( 0, true );
      }
    }
    else if ( menuType == 1 )
    {
      // background selection menu
      bkgIndex = 0;
      // Palette previews are released before background previews load and reloaded only when the
      // setup menu stays open, so only one set is held at a time.
      releasePalettePreviews();
      loadBackgroundPreviews();
      // A started game returns true through runMenu(3); setup then closes too and the main menu
      // reappears.
      break_game |= runMenu( 3 );
      releaseBackgroundPreviews();
      if ( !break_game )
        loadPalettePreviews();
      setMenuType( 1, !break_game );
    }
    else if ( menuType == 2 )
    {
      // At startup confirming the sound menu ends it, and runStartup opens the main menu; later it
      // opens the volume menu only if sound can play.
      if ( starting_game )
        break_game = true;
      else if ( menuManager.enabled && menuManager.volume > 0 )
      {
        runMenu( 4 );
        setMenuType( 2, true );
      }
    }
    else if ( menuType == 3 )
    {
      // The chosen bkgIndex is used by startGame; returning true closes the background menu after
      // the game.
      releaseBackgroundPreviews();
      // start game
      startGame( false );
      setMenuType( 3, false );
      break_game = true;
    }
    else if ( menuType == 5 )
    {
      if ( item == 0 )
      {
        // Asks for confirmation (text index 29) only when a save would replace an existing one.
        boolean confirmed = true;
        if ( hasSaveFile )
        {
          menuItems[ 6 ][ 0 ] = 29;
          // runMenu(6) returns true only when the confirmation is accepted.
          confirmed = runMenu( 6 );
        }
        if ( confirmed )
          saveGameWithMessage();
        setMenuType( 5, true );
      }
      else if ( item == 1 )
      {
        showTextScreen( 1 );
        setMenuType( 5, true );
      }
      else if ( item == 2 )
      {
        // Leaving the game asks with text index 17; a true result ends the game.
        menuItems[ 6 ][ 0 ] = 17;
        break_game = runMenu( 6 );
        setMenuType( 5, !break_game );
      }
    }
    else if ( menuType == 6 )
      break_game = true;
    return break_game;
  }

  /**
   * Creates the engine and plays a game.
   *
   * @param restore True to continue the saved game.
   */
  public final void startGame( boolean restore )
  {
    // Music stops because the game loop does not play it.
    stopMenuMusic();
    // The returned state is dropped; playGame pops directly to stateGame.
    pushScreenState();
    // Board needs this object, and initJester then configures it.
    board = new Board( this );
    addLoadProgress( 10 );
    // Saved data is read after initJester so it overwrites the initial engine values.
    initJester();
    if ( restore )
      loadGame();
    addLoadProgress( 10 );
    playGame( restore );
    // The engine is dropped after the game, so the menus run without it.
    board.release();
    board = null;
  }

  /**
   * Switches the game view to 2D.
   */
  public final void switchTo2D()
  {
    // Marks a view switch so paintLoading shows the right caption.
    inGame = true;
    // Old sprites go before new ones load, so both sets never sit in memory together.
    releaseBoardSprites();
    releasePieceSprites();
    int oldState = pushScreenState();
    // The 2D view draws no backdrop image, so it is freed.
    releaseBackground();
    loadBoardSprite();
    loadPieceSet( false );
    popScreenState( oldState );
    // is3D changes only after loading, which is why paintLoading reads the old value.
    is3D = false;
    // A computer white against a human black gets view 6, the board seen from black.
    if ( playerWhiteLevel > 0 && playerBlackLevel == 0 )
      boardView = 6;
    else
      boardView = 0;
    inGame = false;
  }

  /**
   * Switches the game view to 3D.
   */
  public final void switchTo3D()
  {
    inGame = true;
    releaseBoardSprites();
    releasePieceSprites();
    int oldState = pushScreenState();
    // The 3D view needs the backdrop image drawn behind the board.
    loadBackground();
    loadBoardSprites();
    loadPieceSet( true );
    popScreenState( oldState );
    is3D = true;
    // Same starting view rule as switchTo2D.
    if ( playerWhiteLevel > 0 && playerBlackLevel == 0 )
      boardView = 6;
    else
      boardView = 0;
    inGame = false;
  }

  /**
   * Reads a little endian int at readPos and advances readPos.
   */
  public final int readInt( byte by[] )
  {
    // Little-endian: the highest byte is read first and shifted up; adding 256 to a negative byte
    // makes it unsigned.
    int val;
    if ( by[ readPos + 3 ] < 0 )
      val = ( by[ readPos + 3 ] + 256 ) << 8;
    else
      val = by[ readPos + 3 ] << 8;
    if ( by[ readPos + 2 ] < 0 )
      val = ( val + ( by[ readPos + 2 ] + 256 ) ) << 8;
    else
      val = ( val + by[ readPos + 2 ] ) << 8;
    if ( by[ readPos + 1 ] < 0 )
      val = ( val + ( by[ readPos + 1 ] + 256 ) ) << 8;
    else
      val = ( val + by[ readPos + 1 ] ) << 8;
    // Example: bytes 1, 2, 0, 0 give ((0 << 8 + 0) << 8 + 2) << 8 + 1 = 513.
    if ( by[ readPos ] < 0 )
      val += ( by[ readPos ] + 256 );
    else
      val += by[ readPos ];
    // Moves the cursor past the four bytes.
    readPos += 4;
    return val;
  }

  /**
   * Writes given byte value in given position of byte buffer.
   *
   * @return integer representing next position in array.
   */
  public static int writeByte( byte value, byte by[], int pos )
  {
    by[ pos ] = value;
    // Returns the next free position, so writes chain as idx = writeX(..., idx).
    return ++pos;
  }

  /**
   * Write given boolean value in given position.
   *
   * @return integer representing next position in array.
   */
  public final int writeBoolean( boolean value, byte by[], int pos )
  {
    // Stored as one byte, 1 for true and 0 for false.
    int value2write = 0;
    if ( value )
      value2write = 1;
    return writeByte( ( byte )value2write, by, pos );
  }

  public final byte readByte( byte[] by )
  {
    // Increments first, then returns the byte at the old position.
    readPos++;
    return by[ readPos - 1 ];
  }

  public final boolean readBoolean( byte by[] )
  {
    // Any non-zero byte reads as true.
    if ( readByte( by ) == 0 )
      return false;
    else
      return true;
  }

  /**
   * Write given int value in given position of byte buffer.
   *
   * @return integer representing next position in array.
   */
  public static int writeInt( int value, byte by[], int pos )
  {
    by[ pos ] = ( byte )value;
    by[ pos + 1 ] = ( byte )( value >> 8 );
    by[ pos + 2 ] = ( byte )( value >> 16 );
    by[ pos + 3 ] = ( byte )( value >> 24 );
    // Lowest byte first, the order readInt expects.
    return pos + 4;
  }

  /**
   * Write given short value in given position of byte buffer.
   *
   * @return integer representing next position in array.
   */
  public static int writeShort( short value, byte by[], int pos )
  {
    by[ pos ] = ( byte )value;
    by[ pos + 1 ] = ( byte )( value >> 8 );
    // Lowest byte first, the order readShort expects.
    return pos + 2;
  }

  /**
   * Reads a little endian short at readPos and advances readPos.
   */
  public final short readShort( byte by[] )
  {
    // Builds the high byte first; the short casts keep the value within 16 bits.
    short val;
    if ( by[ readPos + 1 ] < 0 )
      val = ( short )( by[ readPos + 1 ] + 256 );
    else
      val = by[ readPos + 1 ];
    val = ( short )( val << 8 );
    // Example: bytes -1, -1 give (short)(255 << 8) = -256, plus 255 = -1, restoring a stored -1.
    if ( by[ readPos ] < 0 )
      val += by[ readPos ] + 256;
    else
      val += by[ readPos ];
    readPos += 2;
    return val;
  }

  /**
   * @return boolean True if saved game data is present.
   */
  public final boolean hasSaveRecord()
  {
    // Opens without creating, so a missing store throws and records stays 0.
    RecordStore file = null;
    int records = 0;
    try
    {
      file = RecordStore.openRecordStore( saveName, false );
      records = file.getNumRecords();
    }
    catch ( Exception e )
    {
    }
    // The store is closed whenever it was opened, also when it holds no records.
    if ( file != null )
    {
      try
      {
        file.closeRecordStore();
      }
      catch ( Exception e )
      {
      }
    }
    // True only when the store holds at least one record.
    if ( records > 0 )
      return true;
    else
      return false;
  }

  /**
   * Save current game.
   */
  public final void saveGame()
  {
    // Deleting the old store leaves a single record, the one loadGame reads.
    try
    {
      if ( hasSaveRecord() )
        RecordStore.deleteRecordStore( saveName );
    }
    catch ( Exception e )
    {
    }
    RecordStore file = null;
    // A fresh buffer of saveSize bytes; the unused tail stays zero.
    byte data[] = new byte[ saveSize ];
    try
    {
      // Creates the store again; failures are caught and ignored, and saveGameWithMessage
      // re-checks hasSaveRecord afterwards.
      file = RecordStore.openRecordStore( saveName, true );
    }
    catch ( Exception e )
    {
    }
    // The field order must match loadGame exactly; both walk the same sequence.
    int idx = 0;
    idx = writeInt( bkgIndex, data, idx );
    idx = writeInt( playerWhiteLevel, data, idx );
    idx = writeInt( playerBlackLevel, data, idx );
    idx = writeInt( paletteWhites, data, idx );
    idx = writeInt( paletteBlacks, data, idx );
    idx = writeInt( sideToMove, data, idx );
    idx = writeBoolean( board.whiteToMove, data, idx );
    idx = writeInt( board.moverMode, data, idx );
    System.out.println( "salvando " + sideToMove );
    idx = writeInt( board.ply, data, idx );
    idx = writeBoolean( board.firstMove, data, idx );
    for ( int loop = 0; loop < 64; loop++ )
      idx = writeByte( board.pieces[ loop ], data, idx );
    for ( int loop = 0; loop < 64; loop++ )
      idx = writeByte( board.colors[ loop ], data, idx );
    // The two history tables are interleaved entry by entry, two bytes each.
    for ( int loop = 0; loop < 4096; loop++ )
    {
      idx = writeShort( board.historyTable[ 0 ][ loop ], data, idx );
      idx = writeShort( board.historyTable[ 1 ][ loop ], data, idx );
    }
    // Both captured lists are interleaved, 16 entries per side.
    for ( int loop = 0; loop < 16; loop++ )
    {
      idx = writeByte( captured[ 0 ][ loop ], data, idx );
      idx = writeByte( captured[ 1 ][ loop ], data, idx );
    }
    try
    {
      // The record gets the full saveSize bytes.
      recordId = file.addRecord( data, 0, saveSize );
      file.setRecord( recordId, data, 0, saveSize );
    }
    catch ( Exception e )
    {
    }
    try
    {
      file.closeRecordStore();
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Load saved game.
   */
  public final void loadGame()
  {
    RecordStore file = null;
    try
    {
      // Opens without creating; a missing store leaves file null and the next block fails into its
      // catch.
      file = RecordStore.openRecordStore( saveName, false );
    }
    catch ( Exception e )
    {
    }
    try
    {
      // The newest record id is one below the next id; after saveGame the store holds only that
      // record.
      recordId = file.getNextRecordID() - 1;
      byte data[] = file.getRecord( recordId );
      // Reading restarts at the start of the record.
      readPos = 0;
      bkgIndex = readInt( data );
      playerWhiteLevel = readInt( data );
      playerBlackLevel = readInt( data );
      paletteWhites = readInt( data );
      paletteBlacks = readInt( data );
      sideToMove = readInt( data );
      // Each field is read in the order saveGame wrote it.
      board.whiteToMove = readBoolean( data );
      board.moverMode = readInt( data );
      System.out.println( "caricando " + sideToMove );
      board.ply = readInt( data );
      board.firstMove = readBoolean( data );
      for ( int loop = 0; loop < 64; loop++ )
        board.pieces[ loop ] = readByte( data );
      for ( int loop = 0; loop < 64; loop++ )
        board.colors[ loop ] = readByte( data );
      for ( int loop = 0; loop < 4096; loop++ )
      {
        board.historyTable[ 0 ][ loop ] = readShort( data );
        board.historyTable[ 1 ][ loop ] = readShort( data );
      }
      for ( int loop = 0; loop < 16; loop++ )
      {
        captured[ 0 ][ loop ] = readByte( data );
        captured[ 1 ][ loop ] = readByte( data );
      }
    }
    catch ( Exception e )
    {
    }
    try
    {
      file.closeRecordStore();
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Splits a text into lines that fit into the given width.
   * The lines are stored in wrapBuffer.
   *
   * @return int Number of lines.
   */
  public final int wrapText( String text, int width )
  {
    // Returns the line count; the lines go into wrapBuffer, which wrapLines sizes before calling.
    int wrapPos = 0;
    int lineCount = 0;
    for ( boolean done = false; !done; done |= text.length() <= 0 )
    {
      // Grows the prefix until its width reaches width - 10 or the text runs out.
      while ( wrapPos < text.length() && renderer.stringWidth( text.substring( 0, wrapPos ) ) < width - 10 )
        wrapPos++;
      // Text left over means the line must break.
      if ( wrapPos < text.length() )
      {
        int breakPos = wrapPos;
        // go back to the last space
        while ( wrapPos > 0 && text.charAt( wrapPos ) != ' ' )
          wrapPos--;
        // No space to break at, so the line is cut at the measured width.
        if ( wrapPos == 0 )
        {
          wrapPos = breakPos;
          if ( breakPos == text.length() )
            done = true;
        }
        wrapBuffer[ lineCount++ ] = text.substring( 0, wrapPos );
        // Drops the character at the break (the space) before the next round.
        if ( wrapPos + 1 < text.length() )
          text = text.substring( wrapPos + 1, text.length() );
        else
          text = "";
        wrapPos = 0;
      }
      else
      {
        // The remaining text fits and is the last line.
        wrapBuffer[ lineCount++ ] = text;
        done = true;
      }
    }
    return lineCount;
  }

  /**
   * Draw the scrolling credit or help text.
   */
  public final void drawTextScreen( Graphics g )
  {
    // Arrows mark the top and bottom of the text window.
    renderer.drawImage( slotArrowVert, canvas.centerX, 1, 529 );
    renderer.drawImage( slotArrowVert, canvas.centerX, canvas.height - 1, 33 );
    // Wrapping used this same font in showTextScreen, so the line widths match.
    renderer.setFont( 1 + densityCode );
    for ( int loop = 0; loop < textLines.length; loop++ )
    {
      int yPosition;
      // Only lines between textLimit and the bottom arrow area are drawn, so text never covers the
      // arrows.
      if ( ( yPosition = textY + loop * renderer.fontHeights[ renderer.currentFont ] ) >= textLimit
            && yPosition < canvas.height - renderer.fontHeights[ renderer.currentFont ] - renderer.getHeight( slotArrowVert ) )
      {
        renderer.graphics = g;
        g.setColor( 0xFFFFFF );
        renderer.drawString( textLines[ loop ], canvas.centerX, yPosition, 17 );
      }
      // Once the last line has scrolled above textLimit the text is done and the loop in
      // showTextScreen ends.
      if ( loop == textLines.length - 1 && yPosition < textLimit )
        readingText = false;
    }
    // Restores font 0 for the soft key labels.
    renderer.setFont( 0 );
    drawSoftKeys();
  }

  /**
   * Shows the credits (code 0) or the help (code 1) text.
   */
  public final void showTextScreen( int code )
  {
    // Shows the loading bar while the file is read and wrapped.
    pushScreenState();
    addLoadProgress( 10 );
    boolean upHeld = false, downHeld = false;
    int oldFont = renderer.currentFont;
    if ( code == 0 )
    {
      int lineCount = loadText( "/credits_" + langCodes[ langIndex - 1 ] + ".txt", -1L, -1L );
      renderer.setFont( 1 + densityCode );
      textLines = wrapLines( lineCount, false, 2, getAppProperty( "MIDlet-Version" ) );
    }
    else if ( code == 1 )
    {
      int lineCount = loadText( "/help_" + langCodes[ langIndex - 1 ] + ".txt", -1L, -1L );
      renderer.setFont( 1 + densityCode );
      textLines = wrapLines( lineCount, false, -1, null );
    }
    // Restores the font active before wrapping.
    renderer.setFont( oldFont );
    popScreenState( stateText );
    // The text starts one line above the bottom edge and scrolls up from there.
    textY = canvas.height - 1 - renderer.fontHeights[ 0 ];
    // Lines stop being drawn above the top arrow.
    textLimit = renderer.getHeight( slotArrowVert );
    readingText = true;
    while ( readingText )
    {
      canvas.beginFrame();
      Thread.yield();
      // A negative scrollSpeed moves the text down instead.
      textY -= scrollSpeed;
      // Key 5, fire or the right soft key close the screen.
      if ( canvas.isKeyDown( Canvas.KEY_NUM5 ) || canvas.actions[ Canvas.FIRE ] || isActionPressed() )
      {
        canvas.clearKeys();
        readingText = false;
      }
      else if ( canvas.actions[ Canvas.UP ] )
        upHeld = true;
      else if ( canvas.actions[ Canvas.DOWN ] )
        downHeld = true;
      else
      {
        // With no key held the speed returns to scrollMin.
        canvas.clearKeys();
        upHeld = false;
        downHeld = false;
        scrollSpeed = scrollMin;
      }
      // Holding down speeds up to scrollMax; holding up slows and reverses to -scrollMax, one step
      // per frame.
      if ( downHeld )
      {
        if ( scrollSpeed < scrollMax )
          scrollSpeed++;
      }
      else if ( upHeld && scrollSpeed > -scrollMax )
        scrollSpeed--;
      canvas.redraw();
      // Each frame lasts about 100 ms.
      canvas.sleepMillis( 100 );
    }
    // Frees the lines; drawTextScreen is only used while they exist.
    textLines = null;
    System.gc();
  }

  /**
   * Draws the promotion piece chooser.
   */
  public final void drawSelectionFrame( Graphics g )
  {
    // width is a quarter of the screen; the box holds four cells of increment = (width - 2) >> 1
    // pixels.
    int width = canvas.centerX >> 1;
    // Addition binds before the shift: half of the sprite height plus 8.
    int height = pieceSpriteHeight + 8 >> 1;
    boxWidth = 2 * ( width - 2 );
    boxHeight = 2 * ( height - 2 );
    drawBoxOutline( g, canvas.centerY );
    int piece = 1, increment = width - 2 >> 1;
    for ( int loop = 0; loop < 4; loop++ )
    {
      // The four promotion choices are, from left to right, rook, knight, bishop and queen.
      // promoteToType 1..4 picks the box in the same order.
      int x = canvas.centerX - ( 2 - loop ) * increment + ( increment >> 1 );
      if ( loop == 0 )
        piece = board.rook;
      else if ( loop == 1 )
        piece = board.knight;
      else if ( loop == 2 )
        piece = board.bishop;
      else if ( loop == 3 )
        piece = board.queen;
      drawPiece( g, piecePromotionSide == board.white, piece, x, canvas.centerY + height - 10 );
    }
    g.setColor( 0xFF0000 );
    // promoteToType 1 puts the frame at centerX - 2 cells, the left edge of the first cell; each
    // step moves one cell right.
    int frameX = canvas.centerX - ( 3 - promoteToType ) * increment;
    // 3D sprites are bottom-anchored, so the frame sits one pixel higher than in 2D.
    if ( is3D )
    {
      g.drawRect( frameX, canvas.centerY - height + 3, increment, pieceSpriteHeight );
      return;
    }
    g.drawRect( frameX, canvas.centerY - height + 4, increment, pieceSpriteHeight );
  }

  /**
   * Draw a gradient progress bar.
   *
   * @param width Width of the bar in units of 16 pixels.
   * @param value Progress in 1/256 steps.
   */
  public final void drawGradientBar( Graphics g, int width, int x, int y, int value )
  {
    // Draws 16 one-pixel rows whose colour runs from red in the outer rows to paler in the middle.
    g.setClip( 0, 0, canvas.width, canvas.height );
    renderer.graphics = g;
    int green = 0, blue = 0;
    for ( int loop = 0; loop < 16; loop++ )
    {
      g.setColor( 255, green, blue );
      // Length is value * width >> 4: value 256 with width 6 gives 96 pixels, the outline width;
      // value 128 gives 48.
      g.drawLine( x, y + loop, x + ( value * width >> 4 ), y + loop );
      // Green and blue rise by 31 for 8 rows, reaching 248, then fall back.
      if ( loop < 8 )
      {
        green += 31;
        blue += 31;
      }
      else
      {
        green -= 31;
        blue -= 31;
      }
    }
    g.setColor( 0x6F5634 );
    // The outline is always the full 16 * width pixels.
    g.drawRect( x, y, 16 * width, 16 );
  }

  /**
   * Draws the search progress bar at the top of the screen.
   */
  public final void drawBoardHeader( Graphics g )
  {
    // The 8-unit bar is 128 pixels, placed 3 pixels from the right edge.
    int msgWidth = canvas.width - 3 - 128;
    // The message is placed just left of the bar.
    renderer.drawString( board.messages[ 1 ], msgWidth - 8, borderSize, 10 );
    drawGradientBar( g, 8, msgWidth, 4, searchPercent );
  }

  /**
   * Draws the moving piece or the blinking cursor.
   */
  public final void drawBlinkingCursor( Graphics g )
  {
    long time;
    // Toggles at most every 300 ms; during promotion the cursor stays hidden.
    if ( ( time = System.currentTimeMillis() ) - blinkTime > 300L )
    {
      blinkTime = time;
      blinkOn = !blinkOn && board.promotionMode == 0;
    }
    // The flying piece replaces the cursor for the whole animation.
    if ( animating )
    {
      drawMovingPiece( g );
      return;
    }
    if ( blinkOn )
      drawMoveHighlight( g );
  }

  /**
   * Draws a piece sprite at given location.
   *
   * @param white True for a white piece.
   */
  public final void drawPiece( Graphics g, boolean white, int pieceType, int x, int y )
  {
    // The sprite slot is the colour base plus the piece type, so the type must be 1..6.
    int pieceId = slotWhitePieces;
    if ( !white )
      pieceId = slotBlackPieces;
    renderer.graphics = g;
    // 2D pieces are centred on the point; 3D and dialog pieces stand on it, pushed down by
    // shadowDepth.
    if ( !is3D && screenState != stateDialog )
    {
      renderer.drawImage( pieceId + pieceType, x, y, 3 );
      return;
    }
    renderer.drawImage( pieceId + pieceType, x, y + shadowDepth, 33 );
  }

  /**
   * Draws all pieces in back to front order for the current view.
   */
  public final void drawPieces( Graphics g )
  {
    // Draws back to front so nearer pieces overlap farther ones; the walking order depends on the
    // view.
    g.setClip( 0, 0, canvas.width, canvas.height );
    int angle = boardView * 30;
    for ( int i = 0; i < 64; i++ )
    {
      // Views 0, 1 and 11 walk squares 63 down to 0.
      int square = 63 - i;
      if ( boardView >= 2 && boardView < 5 )
      {
        // Views 2..4 walk column by column: i 1 gives y 0 and square 8.
        int y = i >> 3;
        square = ( i - y * 8 ) * 8 + y;
      }
      else if ( boardView >= 5 && boardView < 8 )
        square = i;
      else if ( boardView >= 8 && boardView <= 10 )
      {
        // Views 8..10 reverse the column walk of views 2..4.
        int y = i >> 3;
        square = 63 - ( ( i - y * 8 ) * 8 + y );
      }
      drawSquarePiece( g, square, angle );
    }
  }

  /**
   * Draw board image for the current view angle.
   */
  public final void drawBoardBase( Graphics g )
  {
    renderer.graphics = g;
    g.setClip( 0, 0, canvas.width, canvas.height );
    if ( is3D )
    {
      // boardSpriteOffset picks one of six images, so two opposite views share an image.
      int index = slotBoard + boardSpriteOffset[ boardView ];
      renderer.drawImage( index, canvas.centerX - offsetX[ boardView ],
                          canvas.centerY + boardOffsetY - offsetY[ boardView ], 3 | boardViewFlags[ boardView ] );
      return;
    }
    // The 2D board is one image, centred.
    renderer.drawImage( slotBoard, canvas.centerX, canvas.centerY, 3 );
  }

  /**
   * Paint background, board, pieces and panel frames into the buffer.
   */
  public final void redrawBoard()
  {
    // Paints into canvas.buffer only; callers call canvas.redraw to show it.
    canvas.buffer.setClip( 0, 0, canvas.width, canvas.height );
    renderer.graphics = canvas.buffer;
    // Only the 3D view has the backdrop behind the board.
    if ( is3D )
      renderer.drawImage( slotBkg, canvas.centerX, canvas.centerY, 3 );
    drawBoardBase( canvas.buffer );
    drawPieces( canvas.buffer );
    if ( showBorder )
      drawCoordinates( canvas.buffer );
    // Four frame strips: the top one, one just below it with a lower line, one above the bottom
    // with an upper line, and the bottom one.
    drawPanelLines( canvas.buffer, canvas.width, 0, false, false );
    drawPanelLines( canvas.buffer, canvas.width, borderSize, false, true );
    drawPanelLines( canvas.buffer, canvas.width, canvas.height - 2 * borderSize, true, false );
    drawPanelLines( canvas.buffer, canvas.width, canvas.height - borderSize, false, false );
  }

  /**
   * Draw letters and numbers along the sides of the board.
   */
  public final void drawCoordinates( Graphics g )
  {
    // Labels go on the sides that face the camera for the current view.
    int angle = 30 * boardView;
    renderer.graphics = g;
    g.setColor( 0xFFFFFF );
    // Files run at z = ±(4 * 800 + 400) = ±3600, half a square beyond the board edge at 3200.
    if ( boardView >= 0 && boardView <= 3 )
      drawFileLabels( g, 4 * squareSize + squareSizeHalf, 0, 1, angle );
    else if ( boardView >= 9 && boardView <= 11 )
      drawFileLabels( g, 4 * squareSize + squareSizeHalf, 7, -1, angle );

    if ( boardView >= 3 && boardView <= 6 )
      drawFileLabels( g, -4 * squareSize - squareSizeHalf, 0, 1, angle );
    else if ( boardView >= 7 && boardView <= 9 )
      drawFileLabels( g, -4 * squareSize - squareSizeHalf, 7, -1, angle );

    // Views 0, 10 and 11 put the numbers on the + side in reverse order; views 6..9 put them there
    // in forward order.
    if ( boardView != 0 && boardView != 10 && boardView != 11 )
    {
      if ( boardView >= 6 && boardView <= 9 )
        drawRankLabels( g, 4 * squareSize + squareSizeHalf, 0, 1, angle );
    }
    else
      drawRankLabels( g, 4 * squareSize + squareSizeHalf, 7, -1, angle );

    // In 2D, view 0 gets letters from the first call and numbers on both sides; view 6 gets them
    // from the 3..6 and 4..6 calls.
    if ( boardView >= 0 && boardView <= 3 )
      drawRankLabels( g, -4 * squareSize - squareSizeHalf, 7, -1, angle );
    if ( boardView >= 4 && boardView <= 6 )
      drawRankLabels( g, -4 * squareSize - squareSizeHalf, 0, 1, angle );
  }

  /**
   * Draws the letter labels along one side of the board.
   *
   * @param initialPos Distance of the side from the board center.
   * @param position First letter index.
   * @param step Letter index increment.
   * @param angle View angle in degrees.
   */
  public final void drawFileLabels( Graphics g, int initialPos, int position, int step, int angle )
  {
    // The letter image holds eight glyphs in a row; one glyph is width pixels wide.
    int width = renderer.getWidth( slotBoard - 2 ) >> 3;
    int height = renderer.getHeight( slotBoard - 2 );
    int halfWidth = width >> 1;
    int halfHeight = height >> 1;
    for ( int loop = 0; loop < 8; loop++ )
    {
      // Each glyph is drawn through its own clip, which is restored afterwards.
      renderer.saveClip();
      if ( is3D )
      {
        // Glyph centre: file position along x, at distance initialPos on z.
        point3[ 0 ] = ( 4 - position ) * squareSize - squareSizeHalf;
        // The shift applies after negation: -400 >> 1 is -200, lifting the labels slightly above
        // the board plane.
        point3[ 1 ] = -squareSizeHalf >> 1;
        point3[ 2 ] = initialPos;
        rotatePoint( angle );
        projectPoint();
        g.setClip( pixel[ 0 ] - halfWidth, pixel[ 1 ] - halfHeight, width, height );
        // Shifting the image left by position glyphs puts that glyph in the clip.
        renderer.drawImage( slotBoard - 2, pixel[ 0 ] - halfWidth - position * width, pixel[ 1 ] - halfHeight, 20 );
      }
      else
      {
        int tempPos = position;
        // View 6 shows the board turned, so the glyph order is reversed while the positions stay.
        if ( boardView == 6 )
          tempPos = 7 - position;
        // In 2D each call draws the row both below and above the board.
        int x = canvas.centerX - 4 * smallSize + ( 2 * position + 1 ) * smallSizeHalf;
        int y = canvas.centerY + ( renderer.getHeight( slotBoard ) >> 1 ) - halfHeight - 2;
        g.setClip( x - halfWidth, y - halfHeight, width, height );
        renderer.drawImage( slotBoard - 2, x - halfWidth - tempPos * width, y - halfHeight, 20 );
        y = canvas.centerY - ( renderer.getHeight( slotBoard ) >> 1 ) + halfHeight + 1;
        g.setClip( x - halfWidth, y - halfHeight, width, height );
        renderer.drawImage( slotBoard - 2, x - halfWidth - tempPos * width, y - halfHeight, 20 );
      }
      renderer.restoreClip();
      position += step;
    }
  }

  /**
   * Draws the number labels along one side of the board.
   *
   * @param initialPos Distance of the side from the board center.
   * @param val First number index.
   * @param step Number index increment.
   * @param angle View angle in degrees.
   */
  public final void drawRankLabels( Graphics g, int initialPos, int val, int step, int angle )
  {
    // Same glyph strip technique as drawFileLabels, with eight number glyphs.
    int width = renderer.getWidth( slotBoard - 1 ) >> 3;
    int height = renderer.getHeight( slotBoard - 1 );
    int halfWidth = width >> 1;
    int halfHeight = height >> 1;
    for ( int loop = 0; loop < 8; loop++ )
    {
      renderer.saveClip();
      if ( is3D )
      {
        point3[ 0 ] = initialPos;
        point3[ 1 ] = -squareSizeHalf >> 1;
        // Rank position along z, at distance initialPos on x.
        point3[ 2 ] = ( 4 - val ) * squareSize - squareSizeHalf;
        rotatePoint( angle );
        projectPoint();
        g.setClip( pixel[ 0 ] - halfWidth, pixel[ 1 ] - halfHeight, width, height );
        renderer.drawImage( slotBoard - 1, pixel[ 0 ] - halfWidth - val * width, pixel[ 1 ] - halfHeight, 20 );
      }
      else
      {
        int tempVal = val;
        if ( boardView == 6 )
          tempVal = 7 - val;
        int x;
        // In 2D the sign of initialPos picks the left or right edge of the board image.
        if ( initialPos < 0 )
          x = canvas.centerX - ( ( renderer.getWidth( slotBoard ) >> 1 ) - halfWidth - 1 );
        else
          x = canvas.centerX + ( ( renderer.getWidth( slotBoard ) >> 1 ) - halfWidth - 1 );
        // Rank 0 is lowest: centerY + 112 - 14 = centerY + 98.
        int y = canvas.centerY + 4 * smallSize - ( 2 * val + 1 ) * smallSizeHalf;
        g.setClip( x - halfWidth, y - halfHeight, width, height );
        renderer.drawImage( slotBoard - 1, x - halfWidth - tempVal * width, y - halfHeight, 20 );
      }
      renderer.restoreClip();
      val += step;
    }
  }

  /**
   * Draw the cursor square and, while moving, the selected source square.
   */
  public final void drawMoveHighlight( Graphics g )
  {
    // -1 means no human side, so there is no cursor.
    if ( cursorSquare == -1 )
      return;
    int color = 0x00FF00;
    // While choosing a destination, the destination is green and the source red.
    if ( !selectingPiece )
    {
      drawSquareFrame( g, moveTo, 0x00FF00 );
      color = 0xFF0000;
    }
    drawSquareFrame( g, cursorSquare, color );
  }

  /**
   * Draws a frame around a board square.
   */
  public final void drawSquareFrame( Graphics g, int square, int color )
  {
    // Draws the outline of one square in the given colour.
    g.setClip( 0, 0, canvas.width, canvas.height );
    g.setColor( color );
    if ( is3D )
    {
      // 3D squares count from 63: square 63 is row 0, column 0.
      int row = 63 - square >> 3;
      int col = 63 - square - row * 8;
      int angle = boardView * 30;
      // The four corners are projected one after another; pixel is copied right away because the
      // next projection overwrites it.
      point3[ 0 ] = ( col - 4 ) * squareSize;
      point3[ 1 ] = 0;
      point3[ 2 ] = ( row - 4 ) * squareSize;
      rotatePoint( angle );
      projectPoint();
      int x1 = pixel[ 0 ], y1 = pixel[ 1 ];
      point3[ 0 ] = ( col - 4 ) * squareSize;
      point3[ 1 ] = 0;
      point3[ 2 ] = ( row - 3 ) * squareSize;
      rotatePoint( angle );
      projectPoint();
      int x2 = pixel[ 0 ], y2 = pixel[ 1 ];
      point3[ 0 ] = ( col - 3 ) * squareSize;
      point3[ 1 ] = 0;
      point3[ 2 ] = ( row - 3 ) * squareSize;
      rotatePoint( angle );
      projectPoint();
      int x3 = pixel[ 0 ], y3 = pixel[ 1 ];
      point3[ 0 ] = ( col - 3 ) * squareSize;
      point3[ 1 ] = 0;
      point3[ 2 ] = ( row - 4 ) * squareSize;
      rotatePoint( angle );
      projectPoint();
      int x4 = pixel[ 0 ], y4 = pixel[ 1 ];
      g.drawLine( x1, y1, x2, y2 );
      g.drawLine( x2, y2, x3, y3 );
      g.drawLine( x3, y3, x4, y4 );
      g.drawLine( x4, y4, x1, y1 );
      int minX = Math.min( Math.min( Math.min( x1, x2 ), x3 ), x4 );
      int minY = Math.min( Math.min( Math.min( y1, y2 ), y3 ), y4 );
      int maxX = Math.max( Math.max( Math.max( x1, x2 ), x3 ), x4 );
      int maxY = Math.max( Math.max( Math.max( y1, y2 ), y3 ), y4 );
      // The clip covers the outline plus one piece height above, where standing pieces reach.
      int top = minY - pieceSpriteHeight;
      // redraw the pieces that overlap the frame
      g.setClip( minX, top, maxX - minX, maxY + 1 - top );
      // Pieces near the square are repainted inside that clip so they cover the outline as they do
      // on the board.
      drawNearbyPieces( g, square, 2 );
      return;
    }
    int row;
    int col;
    // 2D view 0 counts from 63; view 6 uses the square number directly, turning the board.
    if ( boardView == 0 )
    {
      row = 63 - square >> 3;
      col = 63 - square - row * 8;
    }
    else
    {
      row = square >> 3;
      col = square - row * 8;
    }
    // Column 0 is the right-hand column: x = centerX + (3 - col) * 28.
    int x = canvas.centerX + ( 3 - col ) * smallSize;
    int y = canvas.centerY - ( 4 - row ) * smallSize;
    g.drawLine( x, y, x, y + smallSize );
    g.drawLine( x, y + smallSize, x + smallSize, y + smallSize );
    g.drawLine( x + smallSize, y + smallSize, x + smallSize, y );
    g.drawLine( x + smallSize, y, x, y );
  }

  /**
   * Redraws the pieces on the squares in front of the given square.
   *
   * @param range Number of squares in each direction.
   */
  public final void drawNearbyPieces( Graphics g, int square, int range )
  {
    // Repaints a (range + 1) by (range + 1) block starting at the square and extending toward the
    // viewer.
    int row = square >> 3;
    int col = square - row * 8;
    int angle = boardView * 30;
    // directions gives the row and column step toward the viewer for this view.
    int rowStep = directions[ boardView ][ 0 ];
    int colStep = directions[ boardView ][ 1 ];
    for ( int i = 0; i <= range; i++ )
    {
      for ( int j = 0; j <= range; j++ )
      {
        int r;
        int c;
        // Squares off the board are skipped.
        if ( ( r = row + rowStep * i ) >= 0 && r < 8 && ( c = col + colStep * j ) >= 0 && c < 8 )
          drawSquarePiece( g, 8 * r + c, angle );
      }
    }
  }

  /**
   * Paint the piece on the given square, if any.
   */
  public final void drawSquarePiece( Graphics g, int square, int angle )
  {
    // A piece type above 0 marks an occupied square.
    if ( board.boardPieces[ square ] > 0 )
    {
      if ( is3D )
      {
        // Square centre: square 63 is row 0, column 0 at x = z = -3200 + 400 = -2800.
        int row = 63 - square >> 3;
        point3[ 0 ] = -4 * squareSize + ( 2 * ( 63 - square - row * 8 ) + 1 ) * squareSizeHalf;
        point3[ 1 ] = 0;
        point3[ 2 ] = -4 * squareSize + ( 2 * row + 1 ) * squareSizeHalf;
        rotatePoint( angle );
        projectPoint();
        drawPiece( g, board.boardColors[ square ] == board.white, board.boardPieces[ square ], pixel[ 0 ], pixel[ 1 ] );
        return;
      }
      int row;
      int col;
      if ( boardView == 0 )
      {
        row = 63 - square >> 3;
        col = 63 - square - row * 8;
      }
      else
      {
        row = square >> 3;
        col = square - row * 8;
      }
      // 2D centre: x = centerX + 112 - (2 * col + 1) * 14.
      int x = canvas.centerX + 4 * smallSize - ( 2 * col + 1 ) * smallSizeHalf;
      int y = canvas.centerY - 4 * smallSize + ( 2 * row + 1 ) * smallSizeHalf;
      drawPiece( g, board.boardColors[ square ] == board.white, board.boardPieces[ square ], x, y );
    }
  }

  /**
   * Rotates point3 around the vertical axis by the given angle.
   */
  public final void rotatePoint( int angle )
  {
    // Uses the table entry at 360 - angle, so the tables need 361 entries; angle 0 reads entry
    // 360.
    int index = 360 - angle;
    // Table values are multiplied in and shifted right by 7, the 128 scale; shiftSigned keeps the
    // rounding symmetric for negative products.
    int x = shiftSigned( canvas.cosTable[ index ] * point3[ 0 ] - canvas.sinTable[ index ] * point3[ 2 ], 7 );
    int y = point3[ 1 ];
    int z = shiftSigned( canvas.sinTable[ index ] * point3[ 0 ] + canvas.cosTable[ index ] * point3[ 2 ], 7 );
    point3[ 0 ] = x;
    point3[ 1 ] = y;
    point3[ 2 ] = z;
  }

  public final void setCamera()
  {
    // Fixed camera; projectPoint adds these offsets to every point.
    lookatX = 0;
    lookatY = 22658;
    lookatZ = 25962;
    sinAngle = 96;
    cosAngle = 84;
    focalLength = -831;
  }

  /**
   * Projects point3 onto the screen; the result is stored in pixel.
   */
  public final void projectPoint()
  {
    // Scaling x by 128 matches the scale of the sine and cosine products in y and z.
    int x = 128 * ( point3[ 0 ] + lookatX );
    // Tilts the translated point around the x axis by the sinAngle/cosAngle pair.
    int y = sinAngle * ( point3[ 1 ] + lookatY ) - cosAngle * ( point3[ 2 ] + lookatZ );
    int z = cosAngle * ( point3[ 1 ] + lookatY ) + sinAngle * ( point3[ 2 ] + lookatZ );
    // The board centre gets z = 84 * 22658 + 96 * 25962 = 4395624, so depth there is also 4395624;
    // the divisions give the perspective.
    int depth = 2 * ( cosAngle * lookatY + sinAngle * lookatZ ) - z;
    pixel[ 0 ] = canvas.centerX + focalLength * x / depth;
    // Example: the board centre has y = -5640, and -831 * -5640 / 4395624 gives 1, so it projects
    // to centerY - 5.
    pixel[ 1 ] = canvas.centerY + boardOffsetY + focalLength * y / depth;
  }

  public final void resetCursor()
  {
    // The cursor starts on the human side: square 0 when white is human, 63 when only black is.
    cursorSquare = -1;
    if ( playerWhiteLevel == 0 )
      cursorSquare = 0;
    else if ( playerBlackLevel == 0 )
      cursorSquare = 63;
    // No destination until a piece is chosen.
    moveTo = -1;
    selectingPiece = true;
    // Clears a flight left over from an earlier game.
    animating = false;
  }

  /**
   * The arrow keys follow the view: in views 0, 1 and 11 up adds 8, in 2..4 it subtracts 1, in
   * 5..7 it subtracts 8, and in 8..10 it adds 1.
   */
  public final void moveCursorUp()
  {
    // Moves the source cursor or the destination, depending on the selection stage.
    int square = cursorSquare;
    if ( !selectingPiece )
      square = moveTo;
    if ( boardView != 0 && boardView != 1 && boardView != 11 )
    {
      if ( boardView != 2 && boardView != 3 && boardView != 4 )
      {
        if ( boardView != 5 && boardView != 6 && boardView != 7 )
        {
          if ( ( boardView == 8 || boardView == 9 || boardView == 10 ) && square % 8 < 7 )
            square++;
        }
        else if ( square / 8 > 0 )
          square -= 8;
      }
      else if ( square % 8 > 0 )
        square--;
    }
    else if ( square / 8 < 7 )
      square += 8;
    if ( selectingPiece )
    {
      cursorSquare = square;
      return;
    }
    moveTo = square;
  }

  /**
   * The opposite of moveCursorUp: in views 0, 1 and 11 down subtracts 8, in 2..4 adds 1, in 5..7
   * adds 8, in 8..10 subtracts 1.
   */
  public final void moveCursorDown()
  {
    int square = cursorSquare;
    if ( !selectingPiece )
      square = moveTo;
    if ( boardView != 0 && boardView != 1 && boardView != 11 )
    {
      if ( boardView != 2 && boardView != 3 && boardView != 4 )
      {
        if ( boardView != 5 && boardView != 6 && boardView != 7 )
        {
          if ( ( boardView == 8 || boardView == 9 || boardView == 10 ) && square % 8 > 0 )
            square--;
        }
        else if ( square / 8 < 7 )
          square += 8;
      }
      else if ( square % 8 < 7 )
        square++;
    }
    else if ( square / 8 > 0 )
      square -= 8;
    if ( selectingPiece )
    {
      cursorSquare = square;
      return;
    }
    moveTo = square;
  }

  /**
   * Left subtracts 1 in views 0, 1 and 11, subtracts 8 in 2..4, adds 1 in 5..7 and adds 8 in
   * 8..10.
   */
  public final void moveCursorLeft()
  {
    int square = cursorSquare;
    if ( !selectingPiece )
      square = moveTo;
    if ( boardView != 0 && boardView != 1 && boardView != 11 )
    {
      if ( boardView != 2 && boardView != 3 && boardView != 4 )
      {
        if ( boardView != 5 && boardView != 6 && boardView != 7 )
        {
          if ( ( boardView == 8 || boardView == 9 || boardView == 10 ) && square / 8 < 7 )
            square += 8;
        }
        else if ( square % 8 < 7 )
          square++;
      }
      else if ( square / 8 > 0 )
        square -= 8;
    }
    else if ( square % 8 > 0 )
      square--;
    if ( selectingPiece )
    {
      cursorSquare = square;
      return;
    }
    moveTo = square;
  }

  /**
   * Right adds 1 in views 0, 1 and 11, adds 8 in 2..4, subtracts 1 in 5..7 and subtracts 8 in
   * 8..10.
   */
  public final void moveCursorRight()
  {
    int square = cursorSquare;
    if ( !selectingPiece )
      square = moveTo;
    if ( boardView != 0 && boardView != 1 && boardView != 11 )
    {
      if ( boardView != 2 && boardView != 3 && boardView != 4 )
      {
        if ( boardView != 5 && boardView != 6 && boardView != 7 )
        {
          if ( ( boardView == 8 || boardView == 9 || boardView == 10 ) && square / 8 > 0 )
            square -= 8;
        }
        else if ( square % 8 > 0 )
          square--;
      }
      else if ( square / 8 < 7 )
        square += 8;
    }
    else if ( square % 8 < 7 )
      square++;
    if ( selectingPiece )
    {
      cursorSquare = square;
      return;
    }
    moveTo = square;
  }

  public final boolean isCursorOwnPiece()
  {
    // Compares the colour stored on the cursor square with the side to move.
    if ( sideToMove == board.boardColors[ cursorSquare ] )
      return true;
    return false;
  }

  /**
   * Lets the player choose the piece a pawn is promoted to.
   *
   * @return int The chosen piece.
   */
  public int PromotePieceTo()
  {
    // Blocks the worker thread until fire is pressed; paintBoard draws the chooser because
    // promotionMode is 1.
    promoteToType = 1;
    piecePromotionSide = sideToMove;
    while ( true )
    {
      // Each key press is cleared after use, so holding a key moves one step.
      if ( canvas.actions[ Canvas.LEFT ] )
      {
        canvas.actions[ Canvas.LEFT ] = false;
        promoteToType--;
      }
      else if ( canvas.actions[ Canvas.RIGHT ] )
      {
        canvas.actions[ Canvas.RIGHT ] = false;
        promoteToType++;
      }
      // The choice is held between 1 and 4.
      if ( promoteToType < 1 )
        promoteToType = 1;
      if ( promoteToType > 4 )
        promoteToType = 4;
      if ( canvas.actions[ Canvas.FIRE ] )
      {
        canvas.actions[ Canvas.FIRE ] = false;
        // The order rook, knight, bishop, queen matches the boxes of drawSelectionFrame.
        if ( promoteToType == 1 )
          return board.rook;
        if ( promoteToType == 2 )
          return board.knight;
        if ( promoteToType == 3 )
          return board.bishop;
        if ( promoteToType == 4 )
          return board.queen;
      }
      // Frames last about 100 ms.
      canvas.redraw();
      canvas.sleepMillis( 100 );
    }
  }

  /**
   * Passes the player's move from cursorSquare to moveTo to the engine.
   * Sets board.illegalMove if the move is rejected.
   */
  public final void submitPlayerMove()
  {
    // Squares become two-digit codes 10 * (column + 1) + (row + 1): square 12 is row 1, column 4,
    // so 52.
    int fromRow = cursorSquare / 8;
    int fromCol = cursorSquare - 8 * fromRow;
    board.moveFromCode = 10 * ( fromCol + 1 ) + ( fromRow + 1 );
    int toRow = moveTo / 8;
    int toCol = moveTo - 8 * toRow;
    board.moveToCode = 10 * ( toCol + 1 ) + ( toRow + 1 );
    char coords[] = new char[ 8 ];
    board.promotionPiece = 0;
    board.illegalMove = false;
    // The value of the moving piece is looked up from the board before the move is stored.
    board.movingPieceValue = board.pieceValues[ board.pieces[ cursorSquare ] ];
    if ( board.pieces[ cursorSquare ] == board.pawn )
    {
      // A pawn reaching the last rank: below square 8 for black, above 55 for white.
      if ( moveTo < 8 && board.colors[ cursorSquare ] == board.black
            || moveTo > 55 && board.colors[ cursorSquare ] == board.white )
      {
        blinkOn = false;
        // The pawn is flown first, so it stands on its target while the player chooses.
        animateMove( false );
        board.promotionMode = 1;
        String oldMessage = board.statusText;
        board.statusText = board.messages[ 0 ];
        board.promotionPiece = ( byte )PromotePieceTo();
        board.statusText = oldMessage;
      }
      board.storeMove( cursorSquare, moveTo, 0 );
    }
    String s = String.valueOf( board.moveFromCode ) + board.moveToCode;
    // the column digits become letters
    coords[ 0 ] = ( char )( s.charAt( 0 ) + 48 );
    coords[ 1 ] = s.charAt( 1 );
    coords[ 2 ] = ( char )( s.charAt( 2 ) + 48 );
    coords[ 3 ] = s.charAt( 3 );
    coords[ 4 ] = '\0';
    String str = "" + coords[ 0 ] + coords[ 1 ] + coords[ 2 ] + coords[ 3 ];
    // A promotion adds a suffix naming the chosen piece.
    if ( board.promotionPiece != 0 )
    {
      String promotion;
      if ( board.promotionPiece == board.knight )
        promotion = "=C";
      else if ( board.promotionPiece == board.rook )
        promotion = "=T";
      else if ( board.promotionPiece == board.bishop )
        promotion = "=F";
      else
        promotion = "=D";
      str = str + promotion;
    }
    // Stops any search still running before the move is applied.
    board.searchState.stopped = true;
    board.moveFromCode = 0;
    board.moveToCode = 0;
    char[] moveChars = Board.toMoveChars( str );
    // A non-zero result means the engine accepted the move.
    if ( board.parseMove( moveChars, 0 ) != 0 )
    {
      // Status shows the move as from.to, for example "e2.e4".
      board.statusText = "" + moveChars[ 0 ] + moveChars[ 1 ] + "." + moveChars[ 2 ] + moveChars[ 3 ];
      board.refresh();
      board.afterMove();
      // If the side now to move has no move, result is set to 1.
      if ( !board.canMove() )
        board.result = 1;
      board.updateDisplay();
      Board.toMoveChars( str + "  " );
      board.depth = 0;
      // The mode only changes when board.altTurnEnabled is set.
      if ( !board.altTurnEnabled )
        return;
      board.nextMode = board.modeOther;
      return;
    }
    // selectOrMove reads this flag and shows the rejection message.
    board.illegalMove = true;
  }

  /**
   * Draw the moving piece and its shadow.
   */
  public final void drawMovingPiece( Graphics g )
  {
    if ( is3D )
    {
      // The shadow is drawn at height 0 under the piece, using frame moveShadowIndex of the strip.
      point3[ 0 ] = movingX;
      point3[ 1 ] = 0;
      point3[ 2 ] = movingZ;
      rotatePoint( boardView * 30 );
      projectPoint();
      int x = pixel[ 0 ], y = pixel[ 1 ];
      int halfShadow = shadowSize >> 1;
      g.setClip( x - halfShadow, y - halfShadow, shadowSize, shadowSize );
      renderer.drawImage( slotShadow, x - halfShadow - moveShadowIndex * shadowSize, y - halfShadow, 20 );
      g.setClip( 0, 0, canvas.width, canvas.height );
      // The piece itself is drawn at movingY above the board.
      point3[ 0 ] = movingX;
      point3[ 1 ] = movingY;
      point3[ 2 ] = movingZ;
      rotatePoint( boardView * 30 );
      projectPoint();
      drawPiece( g, movingSide == board.white, movingPiece, pixel[ 0 ], pixel[ 1 ] );
      int top = pixel[ 1 ] - pieceSpriteHeight;
      int bottom = pixel[ 1 ] + ( pieceSpriteHeight >> 1 );
      // The clip covers the piece sprite; nearer pieces are repainted in it so they still cover
      // the flying piece.
      g.setClip( pixel[ 0 ] - ( pieceSpriteHeight >> 1 ), top, pieceSpriteHeight, bottom - top );
      drawNearbyPieces( g, squareIndex( movingX, movingZ ), 2 );
      return;
    }
    // In 2D movingX and movingZ are already screen pixels.
    g.setClip( 0, 0, canvas.width, canvas.height );
    drawPiece( g, movingSide == board.white, movingPiece, movingX, movingZ );
  }

  /**
   * @return byte The square under the given board coordinates.
   */
  public final byte squareIndex( int x, int z )
  {
    // Inverse of the 3D square centre formula: ( z + 4 * squareSize ) / squareSize gives the row and
    // ( x + 4 * squareSize ) / squareSize gives the column, both 0..7. Square 63 is at row 0, column
    // 0. The board's corner is added first, so the division never truncates a negative position.
    return ( byte )( 63 - ( ( z + 4 * squareSize ) / squareSize * 8 + ( x + 4 * squareSize ) / squareSize ) );
  }

  /**
   * Animates a move.
   *
   * @param automove TRUE if the computer is making the move.
   */
  public final void animateMove( boolean automove )
  {
    int fromRow;
    int fromCol;
    int toRow;
    int toCol;
    // The computer move comes from board.lastFrom and lastTo, the human move from cursorSquare and
    // moveTo; rows count from square 63 in both.
    if ( automove )
    {
      fromRow = 63 - board.lastFrom >> 3;
      fromCol = 63 - board.lastFrom - fromRow * 8;
      toRow = 63 - board.lastTo >> 3;
      toCol = 63 - board.lastTo - toRow * 8;
    }
    else
    {
      fromRow = 63 - cursorSquare >> 3;
      fromCol = 63 - cursorSquare - fromRow * 8;
      toRow = 63 - moveTo >> 3;
      toCol = 63 - moveTo - toRow * 8;
    }
    // World centres of the source and target squares, the same formula drawSquarePiece uses.
    int startX = -4 * squareSize + ( 2 * fromCol + 1 ) * squareSizeHalf;
    int startZ = -4 * squareSize + ( 2 * fromRow + 1 ) * squareSizeHalf;
    int endX = -4 * squareSize + ( 2 * toCol + 1 ) * squareSizeHalf;
    int endZ = -4 * squareSize + ( 2 * toRow + 1 ) * squareSizeHalf;
    // 2D skips the flight: the piece starts at its target pixel and the loop below runs zero
    // times.
    if ( !is3D )
    {
      if ( boardView == 6 )
      {
        fromRow = 7 - fromRow;
        fromCol = 7 - fromCol;
        toRow = 7 - toRow;
        toCol = 7 - toCol;
      }
      endX = canvas.centerX + 4 * smallSize - ( 2 * toCol + 1 ) * smallSizeHalf;
      endZ = canvas.centerY - 4 * smallSize + ( 2 * toRow + 1 ) * smallSizeHalf;
      startX = endX;
      startZ = endZ;
    }
    int moveSteps = 32;
    int shift = 5;
    int distance;
    // Steps depend on the distance in squares: 8 or more gives 32 steps, 4..7 gives 16 and below 4
    // gives 8.
    if ( ( distance = Math.abs( toRow - fromRow ) + Math.abs( toCol - fromCol ) ) < 8 && distance >= 4 )
    {
      moveSteps = 16;
      shift = 4;
    }
    else if ( distance < 4 )
    {
      moveSteps = 8;
      shift = 3;
    }
    else if ( distance < 2 )
    {
      moveSteps = 4;
      shift = 2;
    }
    // A shift by log2 of the steps divides the distance evenly: e2e4 moves 1600 units in 8 steps
    // of 200.
    int stepX = shiftSigned( endX - startX, shift );
    int stepZ = shiftSigned( endZ - startZ, shift );
    long distanceSquared = ( endX - startX ) * ( endX - startX ) + ( endZ - startZ ) * ( endZ - startZ );
    // The arc is half the straight distance high: 800 units for e2e4.
    int jumpHeight = SpriteRenderer.sqrt( distanceSquared ) >> 1;
    movingX = startX;
    movingY = 0;
    movingZ = startZ;
    if ( automove )
    {
      movingPiece = board.boardPieces[ board.lastFrom ];
      movingSide = board.boardColors[ board.lastFrom ];
      // Empties the source square while the piece is in flight, so redraws do not show it twice.
      board.boardPieces[ board.lastFrom ] = 0;
      board.boardColors[ board.lastFrom ] = ( byte )board.empty;
    }
    else
    {
      movingPiece = board.boardPieces[ cursorSquare ];
      movingSide = board.boardColors[ cursorSquare ];
      board.boardPieces[ cursorSquare ] = 0;
      board.boardColors[ cursorSquare ] = ( byte )board.empty;
    }
    if ( !aborted )
      redrawBoard();
    animating = true;
    moveShadowIndex = 0;
    // The shadow uses frame 0 in the first and last quarter and frame 1 in between.
    int quarter = moveSteps >> 2;
    int step = 0;
    if ( !is3D )
      moveSteps = 0;
    while ( step < moveSteps )
    {
      if ( step > 3 * quarter )
        moveShadowIndex = 0;
      else if ( step > quarter )
        moveShadowIndex = 1;
      Thread.yield();
      canvas.beginFrame();
      movingX += stepX;
      movingZ += stepZ;
      // The angle runs from 0 toward 180 degrees over the flight.
      int moveStep = ( step * 180 / moveSteps + 360 ) % 360;
      // the piece follows a half sine arc
      movingY = jumpHeight * canvas.sinTable[ moveStep ] >> 7;
      canvas.redraw();
      canvas.sleepMillis( 100 );
      step++;
      // Keys are handled during the flight, so the view can turn or the menu open; aborted ends
      // the loop.
      handleGameKeys();
      if ( aborted )
        break;
    }
    if ( aborted )
      return;
    animating = false;
    // The piece is put on its target in the display arrays before the repaint.
    if ( automove )
    {
      board.boardPieces[ board.lastTo ] = movingPiece;
      board.boardColors[ board.lastTo ] = movingSide;
    }
    else
    {
      board.boardPieces[ moveTo ] = movingPiece;
      board.boardColors[ moveTo ] = movingSide;
    }
    if ( !aborted )
    {
      redrawBoard();
      canvas.redraw();
    }
  }

  /**
   * Selects a piece or moves the selected piece to the cursor square.
   */
  public final void selectOrMove()
  {
    // The first fire chooses a piece of the side to move, and the destination starts on it.
    if ( selectingPiece )
    {
      if ( isCursorOwnPiece() )
      {
        selectingPiece = false;
        moveTo = cursorSquare;
        return;
      }
      showMessage( board.messages[ 13 ] );
      return;
    }
    // The capture is read before submitPlayerMove changes the board.
    byte capture = 0;
    byte side = ( byte )board.empty;
    if ( board.colors[ moveTo ] == board.opponent[ sideToMove ] )
    {
      capture = board.pieces[ moveTo ];
      side = board.colors[ moveTo ];
    }
    submitPlayerMove();
    if ( !board.illegalMove )
    {
      // Taken pieces are listed under their own colour for the captures dialog.
      if ( capture > 0 )
        addCaptured( capture, side );
      // A promotion was already flown by submitPlayerMove, so only the mode is reset.
      if ( board.promotionMode == 0 )
        animateMove( false );
      else
        board.promotionMode = 0;
      if ( !aborted )
        refreshAfterMove();
      sideToMove = 1 - sideToMove;
    }
    else
      showMessage( board.messages[ 14 ] );
    // Whatever happened, the cursor returns to picking and sits on the last destination.
    selectingPiece = true;
    cursorSquare = moveTo;
    moveTo = -1;
  }

  public final void refreshAfterMove()
  {
    // Asks the board to update its piece data, then repaints the buffer.
    board.updatePieces();
    redrawBoard();
  }

  /**
   * Shows a message in the status line for 2000 ms.
   */
  public final void showMessage( String message )
  {
    // Hides the hint and blocks for two seconds before restoring the previous status text.
    idleSince = 0L;
    String oldMessage = board.statusText;
    board.statusText = message;
    canvas.redraw();
    canvas.waitMillis( 2000 );
    board.statusText = oldMessage;
    canvas.redraw();
  }

  /**
   * Handles cursor keys and the fire key while the player moves.
   */
  public final void handleCursorInput()
  {
    // A left soft key press is cleared and ignored while playing.
    if ( isSelectPressed() )
    {
      consumeSelectKeys();
      return;
    }
    // One action per frame; keypad 4, 6, 2 and 8 act as the arrow keys.
    if ( canvas.actions[ Canvas.LEFT ] || canvas.isKeyDown( Canvas.KEY_NUM4 ) )
    {
      canvas.actions[ Canvas.LEFT ] = false;
      canvas.releaseKey( Canvas.KEY_NUM4 );
      moveCursorLeft();
      return;
    }
    else if ( canvas.actions[ Canvas.RIGHT ] || canvas.isKeyDown( Canvas.KEY_NUM6 ) )
    {
      canvas.actions[ Canvas.RIGHT ] = false;
      canvas.releaseKey( Canvas.KEY_NUM6 );
      moveCursorRight();
      return;
    }
    else if ( canvas.actions[ Canvas.UP ] || canvas.isKeyDown( Canvas.KEY_NUM2 ) )
    {
      canvas.actions[ Canvas.UP ] = false;
      canvas.releaseKey( Canvas.KEY_NUM2 );
      moveCursorUp();
      return;
    }
    else if ( canvas.actions[ Canvas.DOWN ] || canvas.isKeyDown( Canvas.KEY_NUM8 ) )
    {
      canvas.actions[ Canvas.DOWN ] = false;
      canvas.releaseKey( Canvas.KEY_NUM8 );
      moveCursorDown();
      return;
    }
    // Fire selects a piece or makes the move.
    if ( canvas.actions[ Canvas.FIRE ] )
    {
      canvas.actions[ Canvas.FIRE ] = false;
      selectOrMove();
    }
  }

  /**
   * Handles the view keys (1, 3, 7, 9) and the menu soft key during a game.
   */
  public final void handleGameKeys()
  {
    // Called from playGame, animateMove and searchBestMove, so these keys work during flights and
    // searches.
    if ( canvas.isKeyDown( Canvas.KEY_NUM1 ) )
    {
      canvas.releaseKey( Canvas.KEY_NUM1 );
      if ( is3D )
      {
        // Key 1 turns the view back 30 degrees: (view + 11) % 12 equals view - 1 modulo 12.
        boardView = ( boardView + 11 ) % 12;
        redrawBoard();
      }
    }
    else if ( canvas.isKeyDown( Canvas.KEY_NUM3 ) )
    {
      canvas.releaseKey( Canvas.KEY_NUM3 );
      if ( is3D )
      {
        boardView = ( boardView + 1 ) % 12;
        redrawBoard();
      }
    }
    else
    {
      // Key 7 shows the captures dialog.
      if ( canvas.isKeyDown( Canvas.KEY_NUM7 ) )
      {
        canvas.clearKeys();
        showDialogBox();
        return;
      }
      // Key 9 switches between 2D and 3D and repaints.
      if ( canvas.isKeyDown( Canvas.KEY_NUM9 ) )
      {
        canvas.clearKeys();
        if ( is3D )
        {
          switchTo2D();
          drawBackground( canvas.buffer );
        }
        else
          switchTo3D();
        redrawBoard();
        return;
      }
      if ( isActionPressed() )
      {
        canvas.clearKeys();
        // A menu choice to leave the game sets aborted, which ends playGame.
        aborted |= showGameMenu();
      }
    }
  }

  /**
   * Saves the game while showing a message.
   */
  public final void saveGameWithMessage()
  {
    long time = System.currentTimeMillis();
    busy = true;
    renderer.graphics = canvas.buffer;
    // The box is sized to the saving message but not narrower than minPanelWidth.
    boxWidth = renderer.stringWidth( texts[ 28 ] ) + 2 * borderSize;
    boxWidth = Math.max( boxWidth, minPanelWidth );
    boxHeight = renderer.fontHeights[ 0 ] * 4;
    drawBoxOutline( canvas.buffer, canvas.centerY );
    renderer.drawString( texts[ 28 ], canvas.centerX, canvas.centerY, 3 );
    canvas.redraw();
    saveGame();
    hasSaveFile = hasSaveRecord();
    // Keeps the message up until 2.5 seconds after the start, however long saving took.
    while ( System.currentTimeMillis() - time < 2500L )
      canvas.sleepMillis( 100 );
    // Repaints the in-game menu that called this.
    drawBackground( canvas.buffer );
    drawMenuItems( canvas.buffer );
    busy = false;
    canvas.redraw();
  }

  /**
   * Display dialog box showing pieces captured by each player.
   */
  public final void showDialogBox()
  {
    // Hides the hint and sets stateDialog, which makes drawPiece use the standing style even in
    // 2D.
    idleSince = 0L;
    int oldState = screenState;
    screenState = stateDialog;
    // Room for eight pieces per row and four rows.
    boxWidth = 8 * ( pieceSpriteWidth + 1 );
    boxHeight = 4 * ( pieceSpriteHeight + 1 ) + borderSize;
    canvas.buffer.setColor( 0 );
    canvas.buffer.setClip( 0, 0, canvas.width, canvas.height );
    // A black rectangle 4 pixels down and right of the frame acts as a shadow.
    canvas.buffer.fillRect( canvas.centerX - ( boxWidth >> 1 ) - borderSize + 4,
                            canvas.centerY - ( boxHeight >> 1 ) - borderSize + 4,
                            boxWidth + 2 * borderSize, boxHeight + 2 * borderSize );
    drawBoxOutline( canvas.buffer, canvas.centerY );
    // The line across the middle separates the white and black rows.
    drawPanelLines( canvas.buffer, boxWidth, canvas.centerY - ( borderSize >> 1 ), true, true );
    drawCaptured( canvas.buffer );
    String oldMessage = board.statusText;
    board.statusText = board.messages[ 15 ];
    canvas.redraw();
    // Blocks until a key is pressed, then restores the game screen.
    canvas.waitForKey();
    board.statusText = oldMessage;
    screenState = oldState;
    redrawBoard();
  }

  /**
   * Draws a horizontal frame strip.
   *
   * @param top TRUE to draw the upper line.
   * @param bottom TRUE to draw the lower line.
   */
  public final void drawPanelLines( Graphics g, int width, int y, boolean top, boolean bottom )
  {
    // Tiles frame 1 across the width, one tile more than fits, clipped: width 240 with 64-pixel
    // tiles gives 4 tiles.
    int count = width >> cellShift;
    int left = canvas.centerX - ( width >> 1 );
    g.setClip( left, 0, width, canvas.height );
    for ( int loop = 0; loop <= count; loop++ )
      renderer.drawFrame( slotCornice, 1, left + loop * cellSize, y, 20 );
    g.setClip( 0, 0, canvas.width, canvas.height );
    g.setColor( 0x333333 );
    if ( top )
      g.drawLine( left, y, left + width, y );
    if ( bottom )
      g.drawLine( left, y + borderSize, left + width, y + borderSize );
  }

  /**
   * Draw a framed box of size boxWidth x boxHeight centered at the given height.
   */
  public final void drawBoxOutline( Graphics g, int y )
  {
    // Fills the box with frame 3, puts frame 0 in the corners, frame 1 along the top and bottom
    // and frame 2 along the sides, each clipped to its strip.
    int width = boxWidth >> cellShift;
    int height = boxHeight >> cellShift;
    // The box is centred horizontally and on y vertically; the border lies outside it.
    int left = canvas.centerX - ( boxWidth >> 1 );
    int top = y - ( boxHeight >> 1 );
    renderer.graphics = g;
    g.setClip( left, top, boxWidth, boxHeight );
    for ( int loop = 0; loop <= width; loop++ )
    {
      for ( int row = 0; row <= height; row++ )
        renderer.drawFrame( slotCornice, 3, left + loop * cellSize, top + row * cellSize, 20 );
    }
    g.setClip( 0, 0, canvas.width, canvas.height );
    renderer.drawFrame( slotCornice, 0, left - borderSize, top - borderSize, 20 );
    renderer.drawFrame( slotCornice, 0, left + boxWidth, top - borderSize, 20 );
    renderer.drawFrame( slotCornice, 0, left - borderSize, top + boxHeight, 20 );
    renderer.drawFrame( slotCornice, 0, left + boxWidth, top + boxHeight, 20 );
    g.setClip( left, 0, boxWidth, canvas.height );
    for ( int loop = 0; loop <= width; loop++ )
    {
      renderer.drawFrame( slotCornice, 1, left + loop * cellSize, top - borderSize, 20 );
      renderer.drawFrame( slotCornice, 1, left + loop * cellSize, top + boxHeight, 20 );
    }
    g.setClip( 0, top, canvas.width, boxHeight );
    for ( int loop = 0; loop <= height; loop++ )
    {
      renderer.drawFrame( slotCornice, 2, left - borderSize, top + loop * cellSize, 20 );
      renderer.drawFrame( slotCornice, 2, left + boxWidth, top + loop * cellSize, 20 );
    }
    g.setClip( 0, 0, canvas.width, canvas.height );
    g.setColor( 0x333333 );
    // Dark outlines mark the outer border edge and the inner box edge.
    g.drawRect( left - borderSize, top - borderSize, boxWidth + 2 * borderSize - 1, boxHeight + 2 * borderSize - 1 );
    g.drawRect( left, top, boxWidth - 1, boxHeight - 1 );
  }

  /**
   * Resets the captured pieces.
   */
  public final void clearCaptured()
  {
    // Zero marks a free slot in both lists.
    for ( int loop = 0; loop < 16; loop++ )
    {
      captured[ 0 ][ loop ] = 0;
      captured[ 1 ][ loop ] = 0;
    }
  }

  /**
   * Adds a captured piece to the list of the given side.
   */
  public final void addCaptured( byte capture, byte side )
  {
    // Finds the first zero in the side's list; each list holds 16 pieces.
    int loop;
    for ( loop = 0; captured[ side ][ loop ] != 0; loop++ )
      ;
    captured[ side ][ loop ] = capture;
  }

  /**
   * Painting of captured pieces on the dialog box.
   */
  public final void drawCaptured( Graphics g )
  {
    // Four rows of eight: rows 0 and 1 show the white list, rows 2 and 3 the black list.
    renderer.graphics = g;
    int step = boxWidth >> 3;
    int rowHeight = ( boxHeight >> 2 ) - 1;
    int whiteIndex = 0, blackIndex = 0;
    for ( int loop = 0; loop < 4; loop++ )
    {
      for ( int col = 0; col < 8; col++ )
      {
        int x = canvas.centerX + ( col - 4 ) * step + ( step >> 1 );
        if ( loop < 2 )
        {
          int y = canvas.centerY + ( loop - 1 ) * rowHeight - 2 * shadowDepth - 2;
          // Empty entries are skipped but still take their cell.
          if ( captured[ 0 ][ whiteIndex ] > 0 )
            drawPiece( g, true, captured[ 0 ][ whiteIndex ], x, y );
          whiteIndex++;
        }
        else
        {
          int y = canvas.centerY + ( loop - 1 ) * rowHeight - shadowDepth;
          if ( captured[ 1 ][ blackIndex ] > 0 )
            drawPiece( g, false, captured[ 1 ][ blackIndex ], x, y );
          blackIndex++;
        }
      }
    }
  }

  public final void clearCoordinateSprites()
  {
    // Letters and numbers live just below slotBoard and stay loaded through view switches.
    renderer.images[ slotBoard - 2 ] = null;
    renderer.images[ slotBoard - 1 ] = null;
  }

  public final void loadCoordinateSprites()
  {
    // Both label strips are needed by drawFileLabels and drawRankLabels.
    renderer.loadImage( slotBoard - 2, "/board/letters.png" );
    renderer.loadImage( slotBoard - 1, "/board/numbers.png" );
    addLoadProgress( 10 );
  }

  /**
   * Loads the 2D board image.
   */
  public final void loadBoardSprite()
  {
    // The 2D board replaces the 3D images in slot slotBoard.
    renderer.loadImage( slotBoard, "/board/board.png" );
    addLoadProgress( 40 );
  }

  /**
   * Loads the 3D board images for all view angles.
   */
  public final void loadBoardSprites()
  {
    // Three angles, each loaded plain and once more with the inverse palette, fill slots 10..15 in
    // the order boardSpriteOffset expects.
    renderer.loadImage( slotBoard, "/board/board_0.png" );
    renderer.loadImage( slotBoard + 1, "/board/board_30.png" );
    addLoadProgress( 16 );
    renderer.loadPalette( "/board/palette_inv.act", paletteInverse );
    renderer.loadImage( slotBoard + 2, "/board/board_0.png", paletteInverse, 1 );
    renderer.loadImage( slotBoard + 3, "/board/board_30.png", paletteInverse, 1 );
    addLoadProgress( 16 );
    renderer.loadImage( slotBoard + 4, "/board/board_60.png" );
    renderer.loadImage( slotBoard + 5, "/board/board_60.png", paletteInverse, 1 );
    addLoadProgress( 16 );
  }

  /**
   * Keeps the largest white piece sprite size.
   */
  public final void updatePieceSize( int type )
  {
    // Only white sprites are measured; black pieces load the same file names.
    if ( renderer.getWidth( slotWhitePieces + type ) > pieceSpriteWidth )
      pieceSpriteWidth = renderer.getWidth( slotWhitePieces + type );
    if ( renderer.getHeight( slotWhitePieces + type ) > pieceSpriteHeight )
      pieceSpriteHeight = renderer.getHeight( slotWhitePieces + type );
  }

  /**
   * Loads the 2D or 3D piece images with the selected palettes.
   */
  public final void loadPieceSet( boolean is3D )
  {
    // Sizes restart at zero so updatePieceSize finds the new maximum.
    pieceSpriteWidth = 0;
    pieceSpriteHeight = 0;
    // Flat sprites come from /bi and 3D sprites from /tri.
    String dir = "/bi";
    if ( is3D )
      dir = "/tri";
    // The white palette is loaded first; black replaces it in the same buffer only after all white
    // pieces are loaded.
    renderer.loadPalette( "/pieces/palette_w" + paletteWhites + ".act", paletteBuffer );
    renderer.loadImage( slotWhitePieces + 1, "/pieces" + dir + "/p.png", paletteBuffer, 1 );
    updatePieceSize( 1 );
    renderer.loadImage( slotWhitePieces + 2, "/pieces" + dir + "/k.png", paletteBuffer, 1 );
    updatePieceSize( 2 );
    renderer.loadImage( slotWhitePieces + 3, "/pieces" + dir + "/b.png", paletteBuffer, 1 );
    updatePieceSize( 3 );
    // Four steps of 45 add 180 to the bar.
    addLoadProgress( 45 );
    renderer.loadImage( slotWhitePieces + 4, "/pieces" + dir + "/r.png", paletteBuffer, 1 );
    updatePieceSize( 4 );
    renderer.loadImage( slotWhitePieces + 5, "/pieces" + dir + "/q.png", paletteBuffer, 1 );
    updatePieceSize( 5 );
    renderer.loadImage( slotWhitePieces + 6, "/pieces" + dir + "/king.png", paletteBuffer, 1 );
    updatePieceSize( 6 );
    addLoadProgress( 45 );
    renderer.loadPalette( "/pieces/palette_b" + paletteBlacks + ".act", paletteBuffer );
    renderer.loadImage( slotBlackPieces + 1, "/pieces" + dir + "/p.png", paletteBuffer, 1 );
    renderer.loadImage( slotBlackPieces + 2, "/pieces" + dir + "/k.png", paletteBuffer, 1 );
    renderer.loadImage( slotBlackPieces + 3, "/pieces" + dir + "/b.png", paletteBuffer, 1 );
    addLoadProgress( 45 );
    renderer.loadImage( slotBlackPieces + 4, "/pieces" + dir + "/r.png", paletteBuffer, 1 );
    renderer.loadImage( slotBlackPieces + 5, "/pieces" + dir + "/q.png", paletteBuffer, 1 );
    renderer.loadImage( slotBlackPieces + 6, "/pieces" + dir + "/king.png", paletteBuffer, 1 );
    addLoadProgress( 45 );
    renderer.loadImage( slotShadow, "/pieces/ombra.png" );
    // The shadow strip is square frames of this height.
    shadowSize = renderer.getHeight( slotShadow );
  }

  /**
   * Loads the frame images and computes the frame cell and border sizes.
   */
  public final void loadCornice()
  {
    // The old frame image is cleared before loading again.
    renderer.images[ slotCornice ] = null;
    renderer.loadImage( slotCornice, "/cornice.png" );
    renderer.loadStrip( slotCornice, "/cornice.stb", corniceData );
    // cellSize = 2^cellShift: 64 by default, 16 on small screens.
    cellSize = 1;
    for ( int loop = 0; loop < cellShift; loop++ )
      cellSize *= 2;
    // borderSize = 2^borderShift: 16 by default, 4 on small screens.
    borderSize = 1;
    for ( int loop = 0; loop < borderShift; loop++ )
      borderSize *= 2;
  }

  /**
   * Releases the piece and shadow images.
   */
  public final void releasePieceSprites()
  {
    // Piece types 1..6 for both colours.
    for ( int loop = 1; loop <= 6; loop++ )
    {
      renderer.images[ slotWhitePieces + loop ] = null;
      renderer.images[ slotBlackPieces + loop ] = null;
    }
    renderer.images[ slotShadow ] = null;
  }

  /**
   * Loads the selected board background.
   */
  public final void loadBackground()
  {
    // The file is chosen by bkgIndex.
    renderer.loadImage( slotBkg, "/bkg/" + bkgIndex + ".png" );
    addLoadProgress( 20 );
  }

  public final void releaseBackground()
  {
    renderer.images[ slotBkg ] = null;
    // Collects garbage at once to free the large image.
    System.gc();
  }

  public final void resetTimers()
  {
    // Restarts the time counters for a new game.
    timeDepth = 0;
    timePlayer = 0L;
    timeComputer = 0L;
    lastTime = System.currentTimeMillis();
  }

  /**
   * Main game loop.
   *
   * @param restore True if a saved game was loaded.
   */
  public final void playGame( boolean restore )
  {
    // Every game starts in 3D.
    is3D = true;
    aborted = false;
    setCamera();
    loadBackground();
    loadCoordinateSprites();
    // View 6 when only white is a computer, so the human sees the board from black.
    boardView = 0;
    if ( playerWhiteLevel > 0 && playerBlackLevel == 0 )
      boardView = 6;
    loadBoardSprites();
    loadPieceSet( true );
    resetTimers();
    // A restored game keeps the captures read by loadGame.
    if ( !restore )
      clearCaptured();
    board.newGame( restore );
    board.updatePieces();
    // A restored game keeps the saved side to move.
    if ( !restore )
      sideToMove = board.white;
    // The game screen appears only after all images are loaded.
    popScreenState( stateGame );
    redrawBoard();
    resetCursor();
    board.updateDisplay();
    boolean end_game = false;
    idleSince = System.currentTimeMillis();
    needsRedraw = true;
    while ( !end_game )
    {
      Thread.yield();
      canvas.beginFrame();
      // Copies of the board taken at the start of each frame.
      Board.copyBoard( board.boardPieces, pieceData );
      Board.copyBoard( board.boardColors, pieceOwnerData );
      // The engine's side flag follows sideToMove.
      board.whiteToMove = sideToMove == board.white;
      handleGameKeys();
      // A menu choice to leave ends the loop before any move.
      if ( end_game |= aborted )
        break;
      // No side plays once the game is over, result is 3 or more, or play is halted; keys still
      // work.
      if ( !board.gameOver && board.result < 3 && !board.halted )
      {
        // A non-zero level for the side to move means the computer plays it.
        boolean computerTurn = ( playerWhiteLevel != 0 && board.whiteToMove )
                                | ( playerBlackLevel != 0 && !board.whiteToMove );
        if ( computerTurn )
        {
          board.moverMode = board.modeComputer;
          if ( playerWhiteLevel != 0 && board.whiteToMove )
          {
            // Before the search, searchSide holds the side not moving and otherSide the moving
            // side; searchBestMove is called for otherSide.
            board.searchSide = board.black;
            board.otherSide = board.white;
            board.rootSide = board.searchSide;
            board.level = playerWhiteLevel;
          }
          if ( playerBlackLevel != 0 && !board.whiteToMove )
          {
            board.searchSide = board.white;
            board.otherSide = board.black;
            board.rootSide = board.searchSide;
            board.level = playerBlackLevel;
          }
          // Searches and plays the move, then flies it on screen.
          ComputerPlay();
          animateMove( true );
          if ( !aborted )
            refreshAfterMove();
          sideToMove = 1 - sideToMove;
          needsRedraw = true;
        }
        else
        {
          // A human turn sets up the sides for the side to move.
          if ( board.whiteToMove )
          {
            board.searchSide = board.white;
            board.otherSide = board.black;
            board.rootSide = board.searchSide;
          }
          else
          {
            board.searchSide = board.black;
            board.otherSide = board.white;
            board.rootSide = board.searchSide;
          }
          board.moverMode = board.modeHuman;
          if ( needsRedraw )
          {
            System.currentTimeMillis();
            needsRedraw = false;
          }
          // One key action per frame for the human side.
          handleCursorInput();
        }
      }
      if ( !end_game && !aborted )
        canvas.redraw();
      // Each frame lasts about 100 ms.
      canvas.sleepMillis( 100 );
    }
    // Frees the game images before returning to the menus.
    releasePieceSprites();
    releaseBoardSprites();
    clearCoordinateSprites();
    releaseBackground();
  }

  /**
   * Lets the computer make its move.
   */
  public void ComputerPlay()
  {
    // The opening book is tried first on every computer move.
    board.inBook = true;
    board.firstMove = false;
    board.resetSearch();
    board.bestScore = -20000;
    board.bestMoveFlags = 0;
    board.bestMoveCode = 0;
    // Searches and plays the move.
    computerMove();
    board.elapsed = 0;
    // A move under time control refills movesToGo.
    board.movesToGo--;
    if ( board.timeControl )
      board.movesToGo += board.movesPerControl;
    board.nextMode = board.modeHuman;
    board.resetSearch();
  }

  /**
   * Builds the status text of the last computer move.
   */
  public final void buildMoveText()
  {
    // Same square codes and letters as submitPlayerMove, for the computer's last move.
    int fromRow = board.lastFrom / 8;
    int fromCode = 10 * ( board.lastFrom - 8 * fromRow + 1 ) + ( fromRow + 1 );
    int toRow = board.lastTo / 8;
    int toCode = 10 * ( board.lastTo - 8 * toRow + 1 ) + ( toRow + 1 );
    char coords[] = new char[ 8 ];
    String s = String.valueOf( fromCode ) + toCode;
    coords[ 0 ] = ( char )( s.charAt( 0 ) + 48 );
    coords[ 1 ] = s.charAt( 1 );
    coords[ 2 ] = ( char )( s.charAt( 2 ) + 48 );
    coords[ 3 ] = s.charAt( 3 );
    coords[ 4 ] = '\0';
    String str = "" + coords[ 0 ] + coords[ 1 ] + coords[ 2 ] + coords[ 3 ];
    if ( board.promotionPiece != 0 )
    {
      String promotion;
      if ( board.promotionPiece == board.knight )
        promotion = "=C";
      else if ( board.promotionPiece == board.rook )
        promotion = "=T";
      else if ( board.promotionPiece == board.bishop )
        promotion = "=F";
      else
        promotion = "=D";
      str = str + promotion;
    }
    char[] moveChars = Board.toMoveChars( str );
    // Status shows from.to, for example "e7.e5".
    board.statusText = "" + moveChars[ 0 ] + moveChars[ 1 ] + "." + moveChars[ 2 ] + moveChars[ 3 ];
    if ( !aborted )
      canvas.redraw();
  }

  /**
   * Searches and plays the computer move.
   */
  public final void computerMove()
  {
    // Nothing happens once the search has marked the game finished.
    if ( !board.searchState.finished )
    {
      // Searches for otherSide, which playGame set to the moving side.
      searchBestMove( board.otherSide, 1 );
      if ( aborted )
        return;
      // A piece of the opponent of the moving side on the target square is listed as captured.
      if ( board.boardColors[ board.lastTo ] == board.opponent[ sideToMove ] )
        addCaptured( board.boardPieces[ board.lastTo ], board.boardColors[ board.lastTo ] );
      buildMoveText();
      board.afterMove();
      // The move is recorded unless the position was final.
      if ( !board.finalPosition )
        board.recordMove( board.pendingMoves[ 0 ] );
      if ( !board.canMove() )
        board.result = 1;
      board.updateDisplay();
      board.nextMode = board.modeHuman;
    }
  }

  /**
   * Adds the time since the last call to the player (0) or computer (1) time.
   */
  public final void recordTime( int mode )
  {
    // Mode 0 adds the interval to the human time, mode 1 to the computer time; either way lastTime
    // moves on.
    timeDepth++;
    long now;
    long elapsed = ( now = System.currentTimeMillis() ) - lastTime;
    if ( mode == 0 )
      timePlayer += elapsed;
    else if ( mode == 1 )
      timeComputer += elapsed;
    lastTime = now;
  }

  /**
   * Iterative deepening search of the best move for the given side.
   *
   * @param player Side to search for.
   * @param mode 2 to only search without playing the move.
   */
  public final void searchBestMove( int player, int mode )
  {
    // The side value selects the time bucket in recordTime.
    recordTime( player );
    boolean bothComputer = playerWhiteLevel > 0 && playerBlackLevel > 0;
    // With two computers, thinking is shown only while otherSide is black.
    board.showThinking = !bothComputer || board.otherSide == board.black;
    // Four undo holders for makeMove and unmakeMove.
    Move firstUndo = new Move();
    Move secondUndo = new Move();
    Move thirdUndo = new Move();
    Move fourthUndo = new Move();
    Move line = new Move();
    Move score = new Move();
    int alpha = 0;
    int beta = 0;
    board.searchState.stopped = false;
    int savedSide = board.opponent[ player ];
    // mode 2 searches without changing searchSide.
    if ( mode != 2 )
      board.searchSide = player;
    board.refresh();
    board.evaluate( player, score );
    // Depth 0 means a fresh search: tables, lines and killers are cleared.
    if ( board.depth == 0 )
    {
      int index = 0;
      do
      {
        // Clears 10000 hash entries.
        board.hashTable[ index ] = 0;
      } while ( ++index < 10000 );
      board.lastTo = -1;
      board.lastFrom = -1;
      board.searchCount = 0;
      if ( mode != 2 )
        board.ponderMove = 0;
      for ( int loop = 0; loop < board.maxPly; loop++ )
      {
        board.pv[ loop ] = 0;
        board.lastPv[ loop ] = 0;
        board.killerFirst[ loop ] = 0;
        board.killerSecond[ loop ] = 0;
        board.killerThird[ loop ] = 0;
      }
      // The first window is the static score plus or minus aspiration (90 from initJester).
      alpha = score.value - board.aspiration;
      beta = score.value + board.aspiration;
      line.value = 0;
      board.plyStart[ 1 ] = 0;
      board.bestMove = board.moveList[ 0 ];
      // Root moves are generated into the range plyStart[1]..plyStart[2] and ordered.
      board.generateMoves( player, 1 );
      for ( int moveIndex = board.plyStart[ 1 ]; moveIndex < board.plyStart[ 2 ]; moveIndex++ )
        board.orderMoves( moveIndex, board.plyStart[ 2 ] - 1, player );
      // A book move, if any, replaces the search: the stopped flag skips the loop below.
      if ( board.inBook )
      {
        board.playBookMove( board.ponderMove );
        board.ponderMove = board.nextPonderMove;
      }
      if ( board.inBook )
        board.searchState.stopped = true;
      board.researchCount = 0;
      board.cutCount = 0;
      board.averageScore = 0;
      board.margin = 20;
    }
    searchPercent = 0;
    board.nodes = 0;
    // Progress grows with depth(depth + 1) / 2 and reaches 256 at the last depth: level 4 gives
    // step 512 / 20 = 25.
    int percentStep = 512 / ( board.level * ( board.level + 1 ) );
    searching = true;
    // Deepens one ply per round until the level or a stop.
    while ( !board.searchState.stopped && board.depth < board.level )
    {
      // Keys are read between depths, so the menu can end the game mid-search.
      handleGameKeys();
      if ( aborted )
        break;
      prevPercent = searchPercent;
      // Example at level 4 before depth 4: 25 * 3 * 4 / 2 = 150, with 250 expected next.
      searchPercent = percentStep * board.depth * ( board.depth + 1 ) >> 1;
      nextPercent = Math.min( percentStep * ( board.depth + 1 ) * ( board.depth + 2 ) >> 1, 256 );
      canvas.redraw();
      board.depth++;
      canvas.resetState();
      canvas.showProgress = true;
      canvas.redraw();
      // Searches the current depth with the aspiration window.
      score.value = board.search( player, 1, board.depth, alpha, beta, board.pv, line );
      for ( int index = 1; index <= board.depth; index++ )
        board.lastPv[ index ] = board.pv[ index ];
      // research with an open window if the score falls outside
      if ( score.value < alpha )
        score.value = board.search( player, 1, board.depth, -9000, score.value, board.pv, line );
      // A high fail is searched again with an open top unless the best move is a mate.
      if ( score.value > beta && ( board.bestMove.flags & board.mateFlag ) == 0 )
        score.value = board.search( player, 1, board.depth, score.value, 9000, board.pv, line );
      // The score is taken from the best root move.
      score.value = board.bestMove.score;
      // Root moves are ordered again for the next depth unless style is 1.
      if ( board.style != 1 )
      {
        for ( int index = board.plyStart[ 1 ] + 1; index < board.plyStart[ 2 ]; index++ )
          board.orderMoves( index, board.plyStart[ 2 ] - 1, player );
      }
      for ( int index = 1; index <= board.depth; index++ )
        board.lastPv[ index ] = board.pv[ index ];
      // A mate, or a second-best move scored below -9000, ends deepening.
      if ( ( board.bestMove.flags & board.mateFlag ) != 0 )
        board.searchState.stopped = true;
      if ( board.moveList[ 1 ].score < -9000 )
        board.searchState.stopped = true;
      if ( !board.searchState.stopped )
      {
        // The running average is halved toward each new score.
        board.scoreHistory[ 0 ] = score.value;
        if ( board.averageScore == 0 )
          board.averageScore = score.value;
        else
          board.averageScore = ( board.averageScore + score.value ) / 2;
      }
      // The margin widens with the average: an average of 240 gives 20 + 20 = 40.
      board.margin = 20 + Math.abs( board.averageScore / 12 );
      beta = score.value + board.windowHigh;
      // The lower edge follows the smaller of the average and the score.
      if ( board.averageScore < score.value )
      {
        alpha = board.averageScore - board.windowLow - board.margin;
        continue;
      }
      alpha = score.value - board.windowLow - board.margin;
    }
    // Completes the bar and shows it for half a second.
    searchPercent = 256;
    if ( !aborted )
      canvas.redraw();
    canvas.waitMillis( 500 );
    searching = false;
    // Style 2 compacts the table once it is filled past 150 and the move is not from the book.
    if ( board.style == 2 && board.tableFill > 150 && !board.inBook )
      board.compact();
    // mode 2 returns after setting the score, without playing a move.
    score.value = board.bestMove.score;
    if ( mode == 2 )
      return;
    // The second move of the line is kept to ponder on.
    if ( !board.inBook )
      board.ponderMove = board.pv[ 2 ];
    // Scores of -9999 or 9998 end the game.
    if ( score.value == -9999 || score.value == 9998 )
    {
      board.searchState.finished = true;
      board.gameOver = true;
    }
    if ( score.value > -9999 && line.value <= 2 )
    {
      // In style 0 a score worse than the previous best falls back to that earlier move, matched
      // by from, to and score; bestMoveCode packs from << 8 | to.
      if ( score.value < board.bestScore && board.style == 0 && !board.inBook )
      {
        int bestMoveFrom = board.bestMoveCode >> 8;
        int bestMoveTo = board.bestMoveCode & 0xff;
        int index = 0;
        do
        {
          if ( bestMoveFrom == board.moveList[ index ].from && bestMoveTo == board.moveList[ index ].to
                && board.bestScore == board.moveList[ index ].score )
          {
            board.bestMove = board.moveList[ index ];
            break;
          }
        } while ( ++index < 2000 );
      }
      board.movingPieceValue = board.pieceValues[ board.pieces[ board.bestMove.from ] ];
      // Plays the move; if board.inCheck then reports otherSide in check, it is taken back and
      // noLegalMove is set.
      board.makeMove( player, board.bestMove, firstUndo, secondUndo, thirdUndo, fourthUndo, board.undoInfo );
      if ( board.inCheck( board.otherSide ) )
      {
        board.unmakeMove( player, board.bestMove, firstUndo, secondUndo, thirdUndo, fourthUndo );
        board.noLegalMove = true;
      }
      else
      {
        board.storeMove( board.bestMove.from, board.bestMove.to, board.bestMove.flags );
        board.commitMove();
      }
    }
    else if ( board.result == 0 )
    {
      board.storeMove( 0, 0, 0 );
      if ( !board.searchState.finished )
        board.noLegalMove = true;
      else
        board.finalPosition = true;
    }
    if ( board.searchState.finished )
      board.ponderMove = 0;
    // Pawn moves, captures and promotions mark the current ply as irreversible.
    if ( board.pieces[ board.bestMove.to ] == board.pawn || ( board.bestMove.flags & board.captureFlag ) != 0
          || ( board.bestMove.flags & board.promotionFlag ) != 0 )
    {
      board.lastIrreversible = board.ply;
      board.markIrreversible();
    }
    // Within 12 plies of the limit the game ends with result 2.
    if ( board.ply > board.maxPlies - 12 )
    {
      board.searchState.finished = true;
      board.result = 2;
    }
    // Restores the side and resets depth so the next call starts a fresh search.
    board.searchSide = savedSide;
    board.depth = 0;
  }

  /**
   * Releases the board images.
   */
  public final void releaseBoardSprites()
  {
    // The six 3D board images, or the 2D board in slot slotBoard.
    renderer.images[ slotBoard ] = null;
    renderer.images[ slotBoard + 1 ] = null;
    renderer.images[ slotBoard + 2 ] = null;
    renderer.images[ slotBoard + 3 ] = null;
    renderer.images[ slotBoard + 4 ] = null;
    renderer.images[ slotBoard + 5 ] = null;
  }

  /**
   * Runs the given menu until it is left.
   *
   * @return boolean True if the caller has to be left as well.
   */
  public final boolean runMenu( int menu )
  {
    // In the in-game menu, an ended game skips its first item (save).
    boolean gameEnded = false;
    if ( menu == 5 )
      gameEnded = board.searchState.finished || board.result != 0 || board.halted || board.noLegalMove;
    boolean break_game = false;
    screenState = stateMenu;
    menuType = menu;
    // Menus 1, 2, 4 and an ended game's menu 5 start on item 1, the others on item 0.
    if ( menuType != 1 && menuType != 2 && menuType != 4 && ( menuType != 5 || !gameEnded ) )
      selectedOption[ menuType ] = 0;
    else
      selectedOption[ menuType ] = 1;
    // Clears keys still held from the screen before.
    canvas.resetState();
    drawBackground( canvas.buffer );
    drawMenuItems( canvas.buffer );
    boolean done = false;
    while ( !done )
    {
      canvas.beginFrame();
      advanceFrame( System.currentTimeMillis() );
      // Restarts stopped music in every menu except the in-game one.
      if ( menuType != 5 && !menuManager.isPlaying( menuId ) )
        menuManager.play( menuId, menuManager.volume, -1 );
      if ( canvas.actions[ Canvas.DOWN ] || canvas.isKeyDown( Canvas.KEY_NUM8 ) )
      {
        canvas.actions[ Canvas.DOWN ] = false;
        canvas.releaseKey( Canvas.KEY_NUM8 );
        // The setup menu moves within 1..5 and skips item 3, a label.
        if ( menuType == 1 )
        {
          if ( selectedOption[ menuType ] < itemsPerColumn[ menu ] - 1 )
            selectedOption[ menuType ]++;
          if ( selectedOption[ menuType ] == 3 )
            selectedOption[ menuType ]++;
        }
        else if ( menuType != 2 && selectedOption[ menuType ] < itemsPerColumn[ menu ] - 1 )
        {
          if ( menuItems[ menu ][ selectedOption[ menuType ] + 1 ] != -1 )
            selectedOption[ menuType ]++;
          else if ( selectedOption[ menuType ] < itemsPerColumn[ menu ] - 2 )
            selectedOption[ menuType ] += 2;
          // skip "continue" when there is no saved game
          if ( menuType == 0 && selectedOption[ 0 ] == 1 && !hasSaveFile )
            selectedOption[ menuType ]++;
        }
      }
      else if ( canvas.actions[ Canvas.UP ] || canvas.isKeyDown( Canvas.KEY_NUM2 ) )
      {
        canvas.actions[ Canvas.UP ] = false;
        canvas.releaseKey( Canvas.KEY_NUM2 );
        System.out.println( "UP:CI:" + menuType );
        System.out.println( "selectedOption[currentMenuIndex]:" + selectedOption[ menuType ] );
        // Setup moves up to item 1 at the lowest and skips item 3.
        if ( menuType == 1 )
        {
          System.out.println( "CI:1" );
          if ( selectedOption[ menuType ] > 1 )
            selectedOption[ menuType ]--;
          if ( selectedOption[ menuType ] == 3 )
            selectedOption[ menuType ]--;
        }
        else if ( menuType != 2 && selectedOption[ menuType ] > 0 )
        {
          System.out.println( "CI:>0" );
          if ( menuItems[ menu ][ selectedOption[ menuType ] - 1 ] != -1 )
          {
            // The volume menu never moves up, so its value item stays selected.
            if ( menuType != 4 )
              selectedOption[ menuType ]--;
          }
          else if ( selectedOption[ menuType ] > 1 )
            selectedOption[ menuType ] -= 2;
          if ( menuType == 0 && selectedOption[ 0 ] == 1 && !hasSaveFile )
            selectedOption[ menuType ]--;
          else if ( menuType == 5 && selectedOption[ 5 ] == 0 && gameEnded )
            selectedOption[ menuType ]++;
        }
      }
      else if ( canvas.actions[ Canvas.LEFT ] || canvas.isKeyDown( Canvas.KEY_NUM4 ) )
      {
        canvas.actions[ Canvas.LEFT ] = false;
        canvas.releaseKey( Canvas.KEY_NUM4 );
        // Left and right change the value of the selected item.
        moveSelectionBack( selectedOption[ menuType ] );
      }
      else if ( canvas.actions[ Canvas.RIGHT ] || canvas.isKeyDown( Canvas.KEY_NUM6 ) )
      {
        canvas.actions[ Canvas.RIGHT ] = false;
        canvas.releaseKey( Canvas.KEY_NUM6 );
        moveSelectionForward( selectedOption[ menuType ] );
      }
      else if ( canvas.actions[ Canvas.FIRE ] || isSelectPressed() )
      {
        // In the confirmation menu only the left soft key confirms; fire is cleared.
        if ( menuType == 6 && !isSelectPressed() )
          canvas.clearKeys();
        else
        {
          canvas.clearKeys();
          break_game = handleMenuAction( selectedOption[ menuType ] );
          // A true result closes this menu and goes back to the caller.
          done |= break_game;
        }
      }
      else if ( isActionPressed() )
      {
        canvas.clearKeys();
        // The right soft key leaves the menu; break_game keeps its last value.
        done = true;
      }
      if ( !done )
        canvas.redraw();
      // Menu frames last about 50 ms.
      canvas.sleepMillis( 50 );
    }
    return break_game;
  }

  /**
   * @return boolean True if the left soft key is pressed.
   */
  public final boolean isSelectPressed()
  {
    // Either of the two left soft key codes counts.
    if ( !canvas.isKeyDown( canvas.leftSoftKey ) && !canvas.isKeyDown( canvas.leftSoftKeyAlt ) )
      return false;
    return true;
  }

  /**
   * @return boolean True if the right soft key is pressed.
   */
  public final boolean isActionPressed()
  {
    // Either of the two right soft key codes counts.
    if ( !canvas.isKeyDown( canvas.rightSoftKey ) && !canvas.isKeyDown( canvas.rightSoftKeyAlt ) )
      return false;
    return true;
  }

  /**
   * Releases both left soft key codes.
   */
  public final void consumeSelectKeys()
  {
    // Releases both codes so one press acts once.
    canvas.releaseKey( canvas.leftSoftKey );
    canvas.releaseKey( canvas.leftSoftKeyAlt );
  }

  /**
   * Loads the preview images for the background menu.
   */
  public final void loadBackgroundPreviews()
  {
    int oldstate = pushScreenState();
    for ( int loop = 0; loop < bkgCount; loop++ )
    {
      // Each preview is scaled to a square half the screen width wide.
      renderer.loadImage( slotBkgPreview + loop, "/bkg/" + loop + ".png" );
      renderer.scaleImage( slotBkgPreview + loop, canvas.centerX, canvas.centerX );
      // Four previews add 64 each, filling the bar.
      addLoadProgress( 256 / bkgCount );
    }
    popScreenState( oldstate );
  }

  /**
   * Releases the images loaded by loadBackgroundPreviews.
   */
  public final void releaseBackgroundPreviews()
  {
    for ( int loop = 0; loop < bkgCount; loop++ )
      renderer.images[ slotBkgPreview + loop ] = null;
  }

  /**
   * Draws the background selection panel.
   */
  public final void drawBackgroundPanel( Graphics g )
  {
    renderer.graphics = g;
    renderer.setFont( 0 );
    // Room for an arrow on each side plus 8 pixels.
    int arrowSpace = 2 * renderer.getWidth( slotArrow ) + 8;
    boxWidth = canvas.centerX + arrowSpace;
    boxHeight = canvas.centerX + 2 * borderSize + renderer.fontHeights[ 0 ] + 4;
    // The box is centred just below menu 3's first item position.
    int height = menuPositions[ 3 ][ 0 ] + borderSize + ( renderer.fontHeights[ 0 ] >> 1 ) + 2;
    drawBoxOutline( g, height );
    renderer.drawImage( slotBkgPreview + bkgIndex, canvas.centerX, height - borderSize, 3 );
    g.setClip( 0, 0, canvas.width, canvas.height );
    g.setColor( 0x333333 );
    // Frames the preview area in dark grey.
    g.drawRect( canvas.centerX - ( boxWidth - arrowSpace >> 1 ), height - borderSize - ( canvas.centerX >> 1 ), boxWidth - arrowSpace, canvas.centerX );
    renderer.drawString( texts[ 19 ], canvas.centerX, height - ( canvas.centerX >> 1 ) >> 1, 33 );
    // Names come from texts 20 onward, one per background.
    renderer.drawString( texts[ 20 + bkgIndex ], canvas.centerX, height + ( canvas.centerX >> 1 ) + 2, 17 );
  }

  /**
   * Draws the player panels of the game setup menu.
   */
  public final void drawPlayerPanels( Graphics g )
  {
    renderer.graphics = g;
    renderer.setFont( 0 );
    // The width of this sample string sizes both player boxes.
    String str = texts[ 11 ] + ": " + texts[ 13 ];
    boxWidth = renderer.stringWidth( str ) + 2 * renderer.getWidth( slotArrow ) + 2;
    // A box holds the level line and the palette preview, whichever is taller.
    boxHeight = itemSpacing + itemHeight + Math.max( renderer.getHeight( slotPalettes ), itemHeight ) + 4;
    // The player labels sit at items 0 and 3 of the setup menu, the positions its navigation
    // skips.
    renderer.drawString( texts[ 9 ] + " 1", 4, menuPositions[ 1 ][ 0 ], 20 );
    // Each box is centred between its two items: (position 1 + position 2 + itemHeight) >> 1.
    drawBoxOutline( g, menuPositions[ 1 ][ 1 ] + menuPositions[ 1 ][ 2 ] + itemHeight >> 1 );
    renderer.drawString( texts[ 9 ] + " 2", 4, menuPositions[ 1 ][ 3 ], 20 );
    drawBoxOutline( g, menuPositions[ 1 ][ 4 ] + menuPositions[ 1 ][ 5 ] + itemHeight >> 1 );
  }

  /**
   * Draws the logo at top of the screen.
   */
  public final void drawLogo( Graphics g )
  {
    renderer.graphics = g;
    g.setClip( 0, 0, canvas.width, canvas.height );
    // Centred at the top of the screen.
    renderer.drawImage( slotLogo, canvas.centerX, 2, 17 );
  }

  /**
   * Draws the items of the current menu.
   */
  public final void drawMenuItems( Graphics g )
  {
    // The logo appears on the main and in-game menus, on screens larger than the smallest class.
    if ( densityCode > 0 && ( menuType == 0 || menuType == 5 ) )
      drawLogo( g );
    // Panels are drawn first so the items lie on top of them.
    if ( menuType == 1 )
      drawPlayerPanels( g );
    else if ( menuType == 3 )
      drawBackgroundPanel( g );
    for ( int index = 0; index < itemsPerColumn[ menuType ]; index++ )
    {
      // -1 entries are drawn as values with arrows instead of buttons.
      if ( menuItems[ menuType ][ index ] > -1 )
      {
        String str = texts[ menuItems[ menuType ][ index ] ];
        // Confirmation items get a question mark.
        if ( menuType == 6 )
          str += "?";
        drawMenuButton( g, str, canvas.centerX, menuPositions[ menuType ][ index ] );
      }
      else
        drawMenuArrows( g, menuType, index );
    }
    drawSoftKeys();
  }

  /**
   * Draws the selector around the currently selected option.
   */
  public final void drawMenuSelection( Graphics g )
  {
    // Hidden while saveGameWithMessage shows its box.
    if ( busy )
      return;
    if ( menuItems[ menuType ][ selectedOption[ menuType ] ] == -1 )
    {
      // Setup value items (not the labels 0 and 3) get a selector as wide as the level text.
      if ( menuType == 1 && selectedOption[ 1 ] != 0 && selectedOption[ 1 ] != 3 )
      {
        drawSelector( g, texts[ 11 ] + ": " + texts[ 13 ], menuPositions[ 1 ][ selectedOption[ 1 ] ] );
        return;
      }
    }
    else
      drawSelector( g, texts[ menuItems[ menuType ][ selectedOption[ menuType ] ] ],
                    menuPositions[ menuType ][ selectedOption[ menuType ] ] );
  }

  /**
   * Draws a value option and the arrows to change it.
   *
   * @param menu Menu number.
   * @param item Item index.
   */
  public final void drawMenuArrows( Graphics g, int menu, int item )
  {
    String str = null;
    boolean left = false, right = false;
    int leftX = canvas.centerX, rightX = canvas.centerX;
    if ( menu == 1 )
    {
      // Level 0 shows texts[10]; levels 1..4 show texts[11] with texts[12..15].
      if ( item == 1 )
      {
        str = texts[ 10 ];
        if ( playerWhiteLevel > 0 )
          str = texts[ 11 ] + ": " + texts[ 11 + playerWhiteLevel ];
        left = playerWhiteLevel > 0;
        right = playerWhiteLevel < 4;
      }
      else if ( item == 2 )
      {
        // Shows the chosen white palette preview under the item.
        renderer.drawImage( slotPalettes + paletteWhites, canvas.centerX, menuPositions[ menu ][ item ] + renderer.fontHeights[ 0 ], 33 );
        str = null;
        leftX = canvas.centerX - renderer.getWidth( slotPalettes ) - 2;
        rightX = canvas.centerX + renderer.getWidth( slotPalettes ) + 2;
        left = paletteWhites > 0;
        right = paletteWhites < paletteEnd - 1;
      }
      else if ( item == 4 )
      {
        str = texts[ 10 ];
        if ( playerBlackLevel > 0 )
          str = texts[ 11 ] + ": " + texts[ 11 + playerBlackLevel ];
        left = playerBlackLevel > 0;
        right = playerBlackLevel < 4;
      }
      else if ( item == 5 )
      {
        renderer.drawImage( slotPalettes + paletteEnd + paletteBlacks, canvas.centerX, menuPositions[ menu ][ item ] + renderer.fontHeights[ 0 ], 33 );
        str = null;
        leftX = canvas.centerX - renderer.getWidth( slotPalettes ) - 2;
        rightX = canvas.centerX + renderer.getWidth( slotPalettes ) + 2;
        left = paletteBlacks > 0;
        right = paletteBlacks < paletteEnd - 1;
      }
    }
    else if ( menu == 2 && item == 1 )
    {
      int on = 0;
      if ( menuManager.volume > 0 )
        on = 1;
      // The sound item shows texts[25] when off and texts[26] when on, with one arrow toward the
      // other value.
      str = " " + texts[ 25 + on ] + " ";
      left = on == 1;
      right = on == 0;
    }
    else if ( menu == 3 && item == 0 )
    {
      // Arrows go inside the box edges, using boxWidth left by drawBackgroundPanel in the same
      // drawMenuItems pass.
      leftX = canvas.centerX - ( boxWidth >> 1 ) + renderer.getWidth( slotArrow ) + 1;
      rightX = canvas.centerX + ( boxWidth >> 1 ) - renderer.getWidth( slotArrow ) - 1;
      left = bkgIndex > 0;
      right = bkgIndex < bkgCount - 1;
    }
    else if ( menu == 4 && item == 1 )
    {
      // The volume value shows as a padded number.
      str = " " + menuManager.volume + " ";
      left = menuManager.volume > 20;
      right = menuManager.volume < 100;
    }
    // Text values are centred, and the arrows placed 2 pixels beyond the text.
    if ( str != null )
    {
      renderer.drawString( str, canvas.centerX, menuPositions[ menu ][ item ], 17 );
      int halfWidth = renderer.stringWidth( str ) >> 1;
      leftX = canvas.centerX - halfWidth - 2;
      rightX = canvas.centerX + halfWidth + 2;
    }
    // Arrows sit a quarter of their height above the item top.
    int posY = menuPositions[ menu ][ item ] - ( renderer.getHeight( slotArrow ) >> 2 );
    renderer.graphics = g;
    g.setClip( 0, 0, canvas.width, canvas.height );
    // Each arrow appears only when the value can still move that way, matching moveSelectionBack
    // and moveSelectionForward.
    if ( left )
      renderer.drawImage( slotArrow, leftX, posY, 24 );
    if ( right )
      renderer.drawImage( slotArrow, rightX, posY, 276 );
  }

  /**
   * Shows a hint for 2500 ms after idleSince.
   */
  public final void drawTimedHint()
  {
    // After 2500 ms from idleSince nothing is drawn.
    if ( System.currentTimeMillis() - idleSince > 2500L )
      return;
    renderer.drawString( texts[ 32 ], canvas.width - 1, canvas.height - 3, 72 );
  }

  /**
   * Draws the soft key labels shown at bottom of screen.
   */
  public final void drawSoftKeys()
  {
    boolean drawLeft = true;
    if ( screenState == stateMenu )
    {
      // The left label is hidden in the volume menu and, outside startup, in the sound menu when
      // sound is off or unavailable.
      if ( menuType == 2 && selectedOption[ 2 ] == 1 && !starting_game && ( !menuManager.enabled || menuManager.volume == 0 )
            || menuType == 4 )
        drawLeft = false;
    }
    else if ( screenState == stateText )
      drawLeft = false;
    if ( drawLeft )
    {
      // The left label index depends on the menu and on starting_game.
      int index = 5;
      if ( screenState == stateMenu && menuType == 3 )
        index = 8;
      else if ( screenState == stateMenu && menuType == 2 && starting_game )
        index = 8;
      else if ( screenState == stateMenu && menuType == 2 && !starting_game )
        index = 27;
      renderer.drawString( texts[ index ], 2, canvas.height - 3, 68 );
    }
    int index = 7;
    // The right label uses texts[6] in the main menu and the startup sound menu, otherwise
    // texts[7].
    if ( screenState == stateMenu && menuType == 0 )
      index = 6;
    else if ( screenState == stateMenu && menuType == 2 && starting_game )
      index = 6;
    else if ( screenState == stateMenu && menuType == 2 && starting_game )
      index = 5;
    renderer.drawString( texts[ index ], canvas.width - 1, canvas.height - 3, 72 );
  }

  /**
   * Draws a framed menu item.
   */
  public final void drawMenuButton( Graphics g, String s, int x, int y )
  {
    // Sets minPanelWidth to 5/8 of the screen: 240 pixels give 150.
    minPanelWidth = 5 * ( canvas.width >> 3 );
    g.setClip( 0, 0, canvas.width, canvas.height );
    renderer.graphics = g;
    renderer.setFont( 0 );
    // The box fits the text plus borders, never narrower than minPanelWidth.
    boxWidth = renderer.stringWidth( s ) + 2 * borderSize;
    boxWidth = Math.max( boxWidth, minPanelWidth );
    boxHeight = itemHeight;
    drawBoxOutline( g, y + ( itemHeight >> 1 ) );
    // The text is centred in the row.
    renderer.drawString( s, x, y + ( itemHeight >> 1 ), 3 );
  }

  /**
   * Sets the display density code and frame sizes from the screen size.
   */
  public final void setScreenTier()
  {
    // The shorter screen side picks the class; below 176 pixels smaller frame tiles are used too.
    if ( Math.min( canvas.width, canvas.height ) < 176 )
    {
      densityCode = 0;
      cellShift = 4;
      borderShift = 2;
      return;
    }
    // Example: 176 by 208 has a shorter side of 176, so densityCode is 1.
    if ( Math.min( canvas.width, canvas.height ) < 240 )
    {
      densityCode = 1;
      return;
    }
    if ( Math.min( canvas.width, canvas.height ) < 352 )
    {
      densityCode = 2;
      return;
    }
    // 352 pixels and above give class 3.
    densityCode = 3;
  }

  /**
   * Startup sequence and main menu.
   */
  public final void runStartup()
  {
    // Waits about one second in 10 steps after loading the resource package.
    renderer.loadResources( "/png.res" );
    for ( int loop = 0; loop < 10; loop++ )
    {
      Thread.yield();
      try
      {
        Thread.sleep( 100L );
      }
      catch ( InterruptedException e )
      {
      }
    }
    canvas.setTiming( 500, 500 );
    // Must precede loadSelectorSprites, since it sets the shifts loadCornice uses.
    setScreenTier();
    canvas.reset();
    canvas.resetState();
    renderer.init();
    renderer.graphics = canvas.buffer;
    renderer.setFont( 0 );
    // Keeps the logo for the splash screen corner.
    showLogo( false );
    showSplash();
    renderer.loadImage( slotBackground, "/bkg/menu.png" );
    langIndex = runLanguageMenu();
    // Lookup mode keeps one entry per file line, so a text's index is its line number.
    texts = wrapLines( loadText( "/menu_" + langCodes[ langIndex - 1 ] + ".txt", -1L, -1L ), true, -1, null );
    loadSelectorSprites();
    int spacing;
    // Tries spacing 2 * borderSize + 2 (34 with 16-pixel borders) and lowers it until every menu
    // fits.
    for ( spacing = 2 * borderSize + 2; !layoutColumns( spacing ); spacing-- )
      ;
    itemSpacing = spacing;
    loadMenuMusic();
    hasSaveFile = hasSaveRecord();
    isStarted = true;
    // Sound starts off; the startup sound menu lets the player switch it on.
    menuManager.volume = 0;
    starting_game = true;
    // Confirming the sound menu opens the main menu; backing out skips it and ends the
    // application.
    boolean break_game = runMenu( 2 );
    starting_game = false;
    if ( break_game )
      runMenu( 0 );
    // Cleanup, then the logo is shown again and released before the application exits.
    releaseSprites();
    stopMenuMusic();
    renderer.images[ slotBackground ] = null;
    showLogo( true );
    destroyApp( false );
  }

  public void initJester()
  {
    // The aspiration value is the half width of the first search window in searchBestMove.
    board.aspiration = 90;
    board.moverMode = board.modeComputer;
    board.init();
    // The opening library is read only when the board has none.
    if ( board.libraryLength == 0 )
      GetLibrary();
  }

  /**
   * Reads the opening library into the engine.
   */
  public void GetLibrary()
  {
    int lineStart = 0;
    // Reads moves until the library ends.
    board.libraryPos = 0;
    board.inBook = false;
    board.libraryLines = 0;
    int side = board.white;
    while ( true )
    {
      // Status 1 is a move, stored with the side alternating.
      int status = board.readLibraryMove( side );
      if ( status == 1 )
      {
        board.library[ board.libraryLength++ ] = board.libraryMove;
        side = board.opponent[ side ];
        continue;
      }
      // Any status other than 0 or 1 ends reading.
      if ( status != 0 )
        return;
      // Status 0 closes a line: its start is stored, the next line starts with white, and the book
      // becomes usable.
      board.lineStarts[ board.libraryLines++ ] = lineStart;
      lineStart = board.libraryLength;
      board.inBook = true;
      side = board.white;
    }
  }

  public final void pauseApp()
  {
    // Before the menus are reached, pausing does nothing.
    if ( !isStarted )
      return;
    canvas.pause();
    display.setCurrent( null );
    notifyPaused();
  }

  public void startApp()
  {
    try
    {
      // Shows the canvas; any failure is ignored.
      display.setCurrent( canvas );
    }
    catch ( Exception e )
    {
    }
    if ( !started )
    {
      started = true;
    }
  }

  public void destroyApp( boolean unconditional )
  {
    // Tells the platform the application has ended.
    notifyDestroyed();
  }

  /**
   * Splits the loaded text buffer into lines.
   *
   * @param lineCount Number of lines in textBuffer.
   * @param onlyLookup True to keep lines unwrapped.
   * @param appendLine Index of the line that gets appendText appended.
   * @param appendText Text to append.
   *
   * @return String[] The lines, or null if there are none.
   */
  public final String[] wrapLines( int lineCount, boolean onlyLookup, int appendLine, String appendText )
  {
    // Unwrapped, each line of the text takes one entry. Wrapped, a paragraph takes at most one line
    // per character, so the buffers also hold a line for each byte of the text and each character
    // of appendText.
    int maxLines = lineCount;
    // Wrapped text needs extra room beyond the line count.
    if ( !onlyLookup )
      maxLines += textBufferSize + ( appendText == null ? 0 : appendText.length() );
    // wrapText writes into this buffer.
    wrapBuffer = new String[ maxLines ];
    if ( lineCount <= 0 )
      return null;
    String tmp[] = new String[ maxLines ];
    int pos = 0;
    int count = 0;
    int line = 0;
    while ( line < lineCount )
    {
      tmp[ count ] = "";
      // Reads up to the next carriage return or line feed, converting each byte with toLatin1.
      while ( textBuffer[ pos ] != 13 && textBuffer[ pos ] != 10 )
        tmp[ count ] = tmp[ count ] + toLatin1( ( char )textBuffer[ pos++ ] );
      // The extra text is appended to that line before wrapping.
      if ( line == appendLine )
        tmp[ count ] = tmp[ count ] + appendText;
      if ( onlyLookup )
        count++;
      else
      {
        // The width of "MWW" is kept free as a margin.
        int lines = wrapText( tmp[ count ], canvas.width - renderer.stringWidth( "MWW" ) );
        // Wrapped lines are copied into tmp from count onward.
        for ( int index = 0; index < lines; index++ )
          tmp[ count + index ] = wrapBuffer[ index ];
        count += lines;
      }
      line++;
      // A carriage return followed by a line feed is skipped as one line end.
      if ( textBuffer[ pos + 1 ] == 10 )
      {
        pos += 2;
        continue;
      }
      pos++;
    }
    // Copies into an array of the exact size and releases the work buffers.
    String result[] = new String[ count ];
    for ( int index = 0; index < count; index++ )
    {
      result[ index ] = tmp[ index ];
      tmp[ index ] = null;
    }
    wrapBuffer = null;
    return result;
  }

  /**
   * Loads a text resource into textBuffer.
   *
   * @param start Bytes to skip, or -1.
   * @param end End offset, or -1.
   *
   * @return int Number of lines read.
   */
  public final int loadText( String name, long start, long end )
  {
    // Returns the number of line feeds in the loaded bytes.
    int lastProgress = 0;
    // Pre-filling with line feeds makes the unused tail read as empty lines.
    for ( int index = 0; index < textBufferSize; index++ )
      textBuffer[ index ] = 10;
    // Ranges longer than the buffer are refused.
    if ( end - start > textBufferSize )
      return 0;
    InputStream in = getClass().getResourceAsStream( name );
    int length = 0;
    try
    {
      // -1 means read from the start.
      if ( start != -1L )
        in.skip( start );
      int value;
      boolean done = ( value = in.read() ) == -1;
      if ( start != -1L && end != -1L )
        done |= 0L >= end - start;
      while ( !done )
      {
        textBuffer[ length++ ] = ( byte )value;
        if ( length - lastProgress > 10 )
        {
          // Progress follows 750 * length / 6000, capped at 256 by addLoadProgress: 1000 bytes
          // give 125.
          addLoadProgress( Math.max( 750 * length / textBufferSize - loadProgress, 0 ) );
          lastProgress = length;
        }
        done = ( value = in.read() ) == -1;
        if ( start != -1L && end != -1L )
          done |= length >= end - start;
      }
      in.close();
    }
    catch ( IOException e )
    {
    }
    // Read errors end loading; the bytes read so far are counted.
    return countLines( length );
  }

  /**
   * @return int Number of line feeds in the first given bytes of textBuffer.
   */
  public final int countLines( int length )
  {
    int lastProgress = 0;
    int lines = 0;
    // Counting starts at index 1, so a line feed in the first byte is not counted.
    for ( int index = 1; index < length; index++ )
    {
      if ( index - lastProgress > 10 )
      {
        // This phase adds 128 to the target value, so the bar moves on past reading.
        addLoadProgress( Math.max( 750 * index / textBufferSize - loadProgress + 128, 0 ) );
        lastProgress = index;
      }
      if ( textBuffer[ index ] == 10 )
        lines++;
    }
    return lines;
  }

  /**
   * Converts a character read from a byte into its Latin-1 character.
   */
  public static char toLatin1( char c )
  {
    byte b;
    // Positive bytes are returned as they are.
    if ( ( b = ( byte )c ) > 0 )
      return c;
    // Each listed negative byte returns the character given for it.
    if ( b == -2 )
      return '\u00de';
    if ( b == -3 )
      return '\u00fd';
    if ( b == -4 )
      return '\u00fc';
    if ( b == -5 )
      return '\u00fb';
    if ( b == -6 )
      return '\u00fa';
    if ( b == -7 )
      return '\u00f9';
    if ( b == -10 )
      return '\u00f6';
    if ( b == -11 )
      return '\u00f5';
    if ( b == -12 )
      return '\u00f4';
    if ( b == -13 )
      return '\u00f3';
    if ( b == -14 )
      return '\u00f2';
    if ( b == -15 )
      return '\u00f1';
    if ( b == -16 )
      return '\u00f0';
    if ( b == -17 )
      return '\u00ef';
    if ( b == -18 )
      return '\u00ee';
    if ( b == -19 )
      return '\u00ed';
    if ( b == -20 )
      return '\u00ec';
    if ( b == -21 )
      return '\u00eb';
    if ( b == -22 )
      return '\u00ea';
    if ( b == -23 )
      return '\u00e9';
    if ( b == -24 )
      return '\u00e8';
    if ( b == -25 )
      return '\u00e7';
    if ( b == -26 )
      return '\u00e6';
    if ( b == -27 )
      return '\u00e5';
    if ( b == -28 )
      return '\u00e4';
    if ( b == -29 )
      return '\u00e3';
    if ( b == -30 )
      return '\u00e2';
    if ( b == -31 )
      return '\u00e1';
    if ( b == -32 )
      return '\u00e0';
    if ( b == -33 )
      return '\u00df';
    // Other values, zero included, return the character unchanged.
    return c;
  }

  /**
   * Shows the rotating language chooser.
   *
   * @return int The chosen language, starting at 1.
   */
  public final int runLanguageMenu()
  {
    // The ring radius is 128 >> radiusShift: 32 on the smallest screens, 64 in the middle classes
    // and 128 on the largest.
    int radiusShift = 1;
    if ( densityCode == 0 )
      radiusShift = 2;
    else if ( densityCode == 3 )
      radiusShift = 0;
    canvas.reset();
    canvas.clearKeys();
    int chosen = 0;
    int flagX[] = new int[ 6 ];
    int flagY[] = new int[ 6 ];
    // The ring starts at 90 degrees, which puts language 1 in the highlight.
    int ringAngle = 90;
    int turnStep = 0;
    int turnStart = 90;
    while ( chosen == 0 )
    {
      // Steps the flag ring by turnStep degrees each frame. Rotation stops once ringAngle is a
      // multiple of 60 degrees away from where it started (turnStart).
      ringAngle = ( ringAngle + 360 + turnStep ) % 360;
      // stop rotating at the next 60 degree step
      if ( turnStep != 0 && ( ringAngle + 60 - turnStart ) % 60 == 0 )
        turnStep = 0;
      int current;
      // Example: 90 gives (9 - 2) % 6 = 1, language 1; after one right turn 150 gives (9 - 3) % 6
      // = 0, which becomes language 6.
      if ( ( current = ( 9 - ( ringAngle / 60 + 1 ) ) % 6 ) == 0 )
        current = 6;
      if ( !canvas.actions[ Canvas.LEFT ] && !canvas.actions[ Canvas.UP ] )
      {
        if ( !canvas.actions[ Canvas.RIGHT ] && !canvas.actions[ Canvas.DOWN ] )
        {
          // A choice is accepted only with the ring at rest and the language enabled.
          if ( canvas.actions[ Canvas.FIRE ] || isSelectPressed() )
          {
            canvas.actions[ Canvas.FIRE ] = false;
            consumeSelectKeys();
            if ( turnStep == 0 && langEnabled[ current - 1 ] )
              chosen = current;
          }
        }
        else
        {
          // Right or down start a turn only when the ring is at rest.
          if ( turnStep == 0 )
          {
            turnStep = ringStep;
            turnStart = ringAngle;
          }
          canvas.actions[ Canvas.RIGHT ] = false;
          canvas.actions[ Canvas.DOWN ] = false;
        }
      }
      else
      {
        // Left or up turn the ring the other way.
        if ( turnStep == 0 )
        {
          turnStep = -ringStep;
          turnStart = ringAngle;
        }
        canvas.actions[ Canvas.LEFT ] = false;
        canvas.actions[ Canvas.UP ] = false;
      }
      // The whole ring is redrawn on each frame.
      drawBackground( canvas.buffer );
      for ( int flag = 0; flag < 6; flag++ )
      {
        int angle = ( ringAngle + flag * 60 ) % 360;
        // Places the flags on a circle of radius 128 >> radiusShift. Smaller screens use a larger
        // radiusShift, so the circle is smaller.
        flagX[ flag ] = canvas.centerX - 10 + ( canvas.cosTable[ angle ] >> radiusShift );
        flagY[ flag ] = canvas.centerY - 5 + ( canvas.sinTable[ angle ] >> radiusShift );
        if ( langEnabled[ flag ] )
          canvas.drawFlag( flag + 1, flagX[ flag ], flagY[ flag ], 1 );
        else
        {
          canvas.buffer.setColor( 0xFFFFFF );
          canvas.buffer.drawRect( flagX[ flag ], flagY[ flag ], 15, 10 );
        }
      }
      // The highlight frame at the bottom of the ring shares the animated label colour.
      canvas.buffer.setColor( colorTable[ colorIndex ] );
      canvas.buffer.drawRect( canvas.centerX - 10, canvas.centerY - 5 + ( 128 >> radiusShift ), 15, 10 );
      // The name of the language under the highlight is shown in the centre.
      if ( langEnabled[ current - 1 ] )
        drawAnimatedLabel( canvas.buffer, langNames[ current - 1 ], canvas.centerX, canvas.centerY, 3, true );
      // The Ok label stays white.
      drawAnimatedLabel( canvas.buffer, "Ok", 2, canvas.height - 3, 68, false );
      canvas.redraw();
      Thread.yield();
    }
    return chosen;
  }

  /**
   * Draws a label with a shadow.
   *
   * @param animate True to cycle the label color, otherwise the label is white.
   */
  public final void drawAnimatedLabel( Graphics g, String label, int x, int y, int anchor, boolean animate )
  {
    // Draws a black copy one pixel left and down as a shadow, then the label on top.
    int oldColor = g.getColor();
    g.setColor( 0 );
    renderer.drawString( label, x - 1, y + 1, anchor );
    if ( animate )
    {
      // The colour moves one step per call and reverses at both ends of colorTable.
      if ( colorRising )
      {
        if ( colorIndex < colorTable.length - 1 )
          colorIndex++;
        else
          colorRising = false;
      }
      else
      {
        if ( colorIndex > 0 )
          colorIndex--;
        else
          colorRising = true;
      }
      g.setColor( colorTable[ colorIndex ] );
    }
    else
      g.setColor( 0xFFFFFF );
    renderer.drawString( label, x, y, anchor );
    // Restores the colour the caller had set.
    g.setColor( oldColor );
  }
}
