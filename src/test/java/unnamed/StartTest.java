package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import belrador.MainPRG;

/**
 * The start, the menus, the music and the text screens, played with the keys.
 */
public class StartTest
{
  @Test
  public void languageSoundMenusAndTextScreens() throws Exception
  {
    MainPRG midlet = Phone.start();
    Phone.waitFor( "the language chooser", 30, () -> midlet.colorIndex != 0 );
    // Two LEFT turns from the first language reach the code "F"; langIndex counts from 1, hence
    // the minus one.
    Phone.press( Phone.LEFT );
    Thread.sleep( 600 );
    Phone.press( Phone.LEFT );
    Thread.sleep( 600 );
    Phone.press( Phone.FIRE );
    Phone.waitFor( "the sound question", 10, () -> midlet.starting_game && midlet.menuType == 2 );
    assertEquals( "F", midlet.langCodes[ midlet.langIndex - 1 ] );
    assertEquals( "Nouvelle partie", midlet.texts[ 0 ] );
    assertEquals( "Pi\u00e8ces prises", midlet.texts[ 48 ] );

    // RIGHT turns the sound on and the music plays; LEFT turns it off.
    assertTrue( midlet.menuManager.enabled );
    // Turning sound on sets volume 90; LEFT sets it back to 0 and stops the music at once.
    Phone.press( Phone.RIGHT );
    assertEquals( 90, midlet.menuManager.volume );
    Phone.waitFor( "the music", 5, () -> midlet.menuManager.isPlaying( midlet.menuId ) );
    Phone.press( Phone.LEFT );
    assertEquals( 0, midlet.menuManager.volume );
    assertFalse( midlet.menuManager.isPlaying( midlet.menuId ) );
    // Sound on again before LEFT_SOFT confirms, so the volume menu below starts at 90.
    Phone.press( Phone.RIGHT, Phone.LEFT_SOFT );
    Phone.waitFor( "the main menu", 10, () -> !midlet.starting_game && midlet.menuType == 0 );

    // Sound, then the volume menu: LEFT and RIGHT in steps of 10.
    Phone.press( Phone.DOWN );
    assertEquals( "Continue is skipped without a saved game", 2, midlet.selectedOption[ 0 ] );
    Phone.press( Phone.FIRE );
    Phone.waitFor( "the sound menu", 10, () -> midlet.menuType == 2 );
    Phone.press( Phone.LEFT_SOFT );
    Phone.waitFor( "the volume menu", 10, () -> midlet.menuType == 4 );
    // Steps of 10: 90 becomes 100, then two LEFT give 80.
    Phone.press( Phone.RIGHT );
    assertEquals( 100, midlet.menuManager.volume );
    Phone.press( Phone.LEFT, Phone.LEFT );
    assertEquals( 80, midlet.menuManager.volume );
    assertTrue( midlet.menuManager.isPlaying( midlet.menuId ) );
    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the sound menu", 10, () -> midlet.menuType == 2 );
    Phone.press( Phone.RIGHT_SOFT );
    Phone.waitFor( "the main menu", 10, () -> midlet.menuType == 0 );

    // Help scrolls faster while DOWN is held, and 5 leaves it.
    Phone.press( Phone.DOWN, Phone.FIRE );
    Phone.waitFor( "the help screen", 10, () -> midlet.readingText );
    assertTrue( midlet.textLines[ 0 ].startsWith( "COMMENT JOUER" ) );
    // DOWN is held without a release until the speed reaches its maximum.
    midlet.canvas.keyPressed( Phone.DOWN );
    Phone.waitFor( "the fastest scrolling", 5, () -> midlet.scrollSpeed == midlet.scrollMax );
    midlet.canvas.keyReleased( Phone.DOWN );
    Phone.waitFor( "the normal speed", 5, () -> midlet.scrollSpeed == midlet.scrollMin );
    Phone.press( javax.microedition.lcdui.Canvas.KEY_NUM5 );
    Phone.waitFor( "the main menu", 10, () -> !midlet.readingText && midlet.screenState == midlet.stateMenu );

    // Credits scroll to their end and go back to the menu by themselves.
    Phone.press( Phone.DOWN, Phone.FIRE );
    Phone.waitFor( "the credits", 10, () -> midlet.readingText );
    assertTrue( midlet.textLines[ 2 ].startsWith( "Version" ) );
    // The credits need up to 60 seconds to scroll out by themselves.
    Phone.waitFor( "the end of the credits", 60, () -> !midlet.readingText && midlet.screenState == midlet.stateMenu );

    // A paragraph that wraps to more than four screen lines keeps all its words.
    String sentence = "Press FIRE on one of your pieces to choose it, then move to its square and press FIRE again.";
    String paragraph = sentence + " " + sentence + " " + sentence;
    // One line ending in CRLF, one byte per character; textBuffer must hold bytes.length bytes or
    // the copy throws.
    byte[] bytes = ( paragraph + "\r\n" ).getBytes( "ISO-8859-1" );
    System.arraycopy( bytes, 0, midlet.textBuffer, 0, bytes.length );
    String[] lines = midlet.wrapLines( 1, false, -1, null );
    assertTrue( lines.length > 4 );
    // Joining with single spaces gives the paragraph back only if each break drops exactly one
    // space and no word.
    assertEquals( paragraph, String.join( " ", lines ) );
  }
}
