package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import belrador.MainPRG;

/**
 * The game's screen: an off-screen buffer, the keys held and the frame timing.
 */
public class GameCanvas extends Canvas
{
  public MainPRG midlet;

  /*- screen size and the off-screen image */
  public int      width;
  public int      height;
  public int      centerX;
  public int      centerY;
  public Image    bufferImage;
  public Graphics buffer;

  /*- keys: codes from -64 to 63 are kept, game actions by number */
  public boolean[] actions = new boolean[ 16 ];
  public boolean[] keys = new boolean[ 128 ];
  public boolean[] held = new boolean[ 128 ];
  /**
   * The frame in which a key went down, so that a key pressed and released between two frames
   * still counts as pressed in at least one frame.
   */
  public int[]     pressFrame = new int[ 128 ];
  public long[]    repeatTime = new long[ 128 ];
  public int       frame;
  public int       repeatDelay;
  public int       repeatInterval;
  public boolean   keyWait;
  public boolean   showProgress;
  public int       leftSoftKey = -6;
  public int       leftSoftKeyAlt = -21;
  public int       rightSoftKey = -7;
  public int       rightSoftKeyAlt = -22;

  /*- cosine and sine times 128, by degrees 0..360 */
  public int[] cosTable = new int[ 361 ];
  public int[] sinTable = new int[ 361 ];

  /**
   * Creates the full-screen canvas of the given MIDlet.
   */
  public GameCanvas( MainPRG midlet )
  {
    this.midlet = midlet;
    for ( int angle = 0; angle <= 360; angle++ )
    {
      double radians = Math.toRadians( angle );
      // Adding 0.5 and flooring rounds to the nearest integer, so sin 30° gives 64 rather than a
      // truncated 63. Index 360 is filled too, so 360 degrees needs no wrap to 0.
      cosTable[ angle ] = ( int )Math.floor( Math.cos( radians ) * 128 + 0.5 );
      sinTable[ angle ] = ( int )Math.floor( Math.sin( radians ) * 128 + 0.5 );
    }
    setFullScreenMode( true );
    reset();
  }

  /**
   * Reads the screen size and makes a black off-screen buffer of that size.
   */
  public void reset()
  {
    width = getWidth();
    height = getHeight();
    // For a width of 176, centerX is 88.
    centerX = width >> 1;
    centerY = height >> 1;
    bufferImage = Image.createImage( width, height );
    buffer = bufferImage.getGraphics();
    prepareScreen();
    resetState();
  }

  /**
   * Forgets every key and stops the progress display.
   */
  public void resetState()
  {
    clearKeys();
    keyWait = false;
    showProgress = false;
  }

  /**
   * Clears the buffer to black.
   */
  public void prepareScreen()
  {
    buffer.setClip( 0, 0, width, height );
    buffer.setColor( 0 );
    buffer.fillRect( 0, 0, width, height );
  }

  /**
   * Sets the time a key is held before it repeats, and the time between repeats.
   */
  public void setTiming( int delay, int interval )
  {
    repeatDelay = delay;
    repeatInterval = interval;
  }

  /**
   * Starts a frame: repeats the keys held long enough and lets go of the keys released.
   */
  public synchronized void beginFrame()
  {
    frame++;
    long now = System.currentTimeMillis();
    // Index - 64 turns an array slot back into its key code, so slot 0 is code -64.
    for ( int index = 0; index < 128; index++ )
    {
      if ( held[ index ] && now >= repeatTime[ index ] )
      {
        // The next repeat is timed from now, not from the missed repeat time, so a late frame
        // repeats once rather than in a burst.
        repeatTime[ index ] = now + repeatInterval;
        setKey( index - 64, true );
      }
      else if ( !held[ index ] && keys[ index ] && frame - pressFrame[ index ] > 1 )
        setKey( index - 64, false );
    }
  }

  /**
   * Marks a key code and its game action as pressed or not.
   */
  public void setKey( int code, boolean down )
  {
    keys[ code + 64 ] = down;
    int action = 0;
    try
    {
      // getGameAction may throw for a code that is not a key; the action then stays 0 and only
      // keys[] changes.
      action = getGameAction( code );
    }
    catch ( Exception e )
    {
    }
    // Action 0 means no game action and is never stored.
    if ( action > 0 && action < actions.length )
      actions[ action ] = down;
  }

  /**
   * Registers a pressed key, or ends a wait for one.
   */
  protected synchronized void keyPressed( int code )
  {
    // Only codes from -64 to 63 fit the 128 slots; other codes are ignored.
    if ( code < -64 || code > 63 )
      return;
    // A press that ends a wait is swallowed and registers no key.
    if ( keyWait )
    {
      keyWait = false;
      return;
    }
    held[ code + 64 ] = true;
    pressFrame[ code + 64 ] = frame;
    // The first repeat comes after repeatDelay, and later ones every repeatInterval.
    repeatTime[ code + 64 ] = System.currentTimeMillis() + repeatDelay;
    setKey( code, true );
  }

  /**
   * Lets go of a key; a key no frame has seen yet stays pressed one frame more.
   */
  protected synchronized void keyReleased( int code )
  {
    if ( code < -64 || code > 63 )
      return;
    held[ code + 64 ] = false;
    // Pressed in frame 5 and released in frame 6: 6 - 5 = 1, so the key stays down until
    // beginFrame reaches frame 7.
    if ( frame - pressFrame[ code + 64 ] > 1 )
      setKey( code, false );
  }

  /**
   * @return boolean True while the key of the given code counts as pressed.
   */
  public boolean isKeyDown( int code )
  {
    return code >= -64 && code <= 63 && keys[ code + 64 ];
  }

  /**
   * Consumes a key until it is pressed again.
   */
  public synchronized void releaseKey( int code )
  {
    if ( code >= -64 && code <= 63 )
    {
      // With held cleared, beginFrame no longer repeats the key until it is pressed again.
      held[ code + 64 ] = false;
      setKey( code, false );
    }
  }

  /**
   * Consumes every key and game action.
   */
  public synchronized void clearKeys()
  {
    for ( int index = 0; index < 128; index++ )
    {
      keys[ index ] = false;
      held[ index ] = false;
    }
    for ( int index = 0; index < actions.length; index++ )
      actions[ index ] = false;
  }

  /**
   * Forgets the keys held when the application is paused.
   */
  public void pause()
  {
    // Keys held at pause time may never send their release, so all of them are forgotten.
    resetState();
  }

  /**
   * Paints the screen now and returns when it is painted.
   */
  public void redraw()
  {
    repaint();
    // serviceRepaints blocks until paint has run, so the screen is up to date when this returns.
    serviceRepaints();
  }

  /**
   * Copies the buffer to the screen, then draws what changes from frame to frame.
   */
  protected void paint( Graphics g )
  {
    g.setClip( 0, 0, width, height );
    g.drawImage( bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT );
    int state = midlet.screenState;
    SpriteRenderer renderer = midlet.renderer;
    if ( renderer == null || state == midlet.stateSplash )
      return;
    Graphics old = renderer.graphics;
    // The state drawers paint through the renderer, so its graphics point at the screen for this
    // paint only and are restored afterwards.
    renderer.graphics = g;
    if ( state == midlet.stateLoading )
      midlet.paintLoading( g );
    else if ( state == midlet.stateMenu )
      midlet.drawMenuSelection( g );
    else if ( state == midlet.stateText )
      midlet.drawTextScreen( g );
    else if ( state == midlet.stateGame )
    {
      midlet.drawBlinkingCursor( g );
      midlet.paintBoard( g );
    }
    else if ( state == midlet.stateDialog )
      midlet.paintBoard( g );
    renderer.graphics = old;
  }

  /**
   * Sleeps for the given time.
   */
  public void sleepMillis( long millis )
  {
    try
    {
      Thread.sleep( millis );
    }
    catch ( InterruptedException e )
    {
    }
  }

  /**
   * Waits for the given time, or until a key is pressed.
   */
  public void waitMillis( long millis )
  {
    long end = System.currentTimeMillis() + millis;
    keyWait = true;
    // keyPressed on the event thread clears keyWait; it is polled every 20 ms.
    while ( keyWait && System.currentTimeMillis() < end )
      sleepMillis( 20 );
    keyWait = false;
  }

  /**
   * Waits until a key is pressed.
   */
  public void waitForKey()
  {
    // Clearing first keeps a key that is already down from being repeated or counted after the
    // wait.
    clearKeys();
    keyWait = true;
    while ( keyWait )
      sleepMillis( 20 );
  }

  /**
   * Changes the screen: shows the buffer, cleared to black when asked.
   */
  public void transition( int x, int y, int w, int h, boolean clear )
  {
    if ( clear )
      prepareScreen();
    redraw();
  }

  /**
   * Draws the flag of language n (1..6 in the order E, I, F, D, S, P) into the buffer, 15x10 times scale.
   */
  public void drawFlag( int n, int x, int y, int scale )
  {
    int w = 15 * scale, h = 10 * scale;
    int[][] bands = {
      {0xFFFFFF},
      {0x009246, 0xFFFFFF, 0xCE2B37},
      {0x0055A4, 0xFFFFFF, 0xEF4135},
      {0x000000, 0xDD0000, 0xFFCE00},
      {0xAA151B, 0xF1BF00, 0xF1BF00, 0xAA151B},
      {0x006600, 0x006600, 0xFF0000, 0xFF0000, 0xFF0000}
    };
    // n outside 1 to 6 throws an ArrayIndexOutOfBoundsException.
    int[] colors = bands[ n - 1 ];
    // Germany and Spain have horizontal bands, the others vertical ones.
    boolean horizontal = n == 4 || n == 5;
    // Repeated colours make one band wider: Spain's yellow takes 2 of 4 rows, and Portugal's green
    // takes 2 of 5 columns.
    int count = colors.length;
    buffer.setClip( 0, 0, width, height );
    for ( int band = 0; band < count; band++ )
    {
      buffer.setColor( colors[ band ] );
      if ( horizontal )
        buffer.fillRect( x, y + band * h / count, w, ( band + 1 ) * h / count - band * h / count );
      else
        buffer.fillRect( x + band * w / count, y, ( band + 1 ) * w / count - band * w / count, h );
    }
    if ( n == 1 )
    {
      // The red cross of England.
      buffer.setColor( 0xCE1124 );
      // The bars are 2 * scale thick and centred. For scale 2 and w = 30, the bar starts at x + 13
      // and is 4 wide.
      buffer.fillRect( x + ( w >> 1 ) - scale, y, 2 * scale, h );
      buffer.fillRect( x, y + ( h >> 1 ) - scale, w, 2 * scale );
    }
  }
}
