package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's music on the phone's Mobile Media API.
 */
public class MenuManager
{
  /**
   * Sound ids are 0 to 3; any other id throws.
   */
  public Player[] players = new Player[ 4 ];
  /** the sound last played */
  public int      current;
  /** the volume, 0..100; 0 is sound off */
  public int      volume;
  /** true when this phone can play the music */
  public boolean  enabled;

  /**
   * Creates the sound manager; the renderer is the game's, the sounds are its resources.
   */
  public MenuManager( SpriteRenderer renderer )
  {
  }

  /**
   * Loads sound id from the given resource; kind 1, the only kind, is a MIDI tune (".mid").
   */
  public void load( int id, String name, int kind )
  {
    // Loading an id that is already loaded keeps the first player.
    if ( players[ id ] != null || kind != 1 )
      return;
    try
    {
      Player player = Manager.createPlayer( getClass().getResourceAsStream( name + ".mid" ), "audio/midi" );
      // The player is realized and prefetched at load time so that start has less to do.
      player.realize();
      player.prefetch();
      players[ id ] = player;
      // enabled turns true once any sound loads, and a later failure does not turn it off.
      enabled = true;
    }
    catch ( Throwable e )
    {
      System.out.println( "no sound: " + e );
    }
  }

  /**
   * Plays sound id at the given volume, loops times (-1 over and over); a volume of 0 plays nothing.
   */
  public void play( int id, int volume, int loops )
  {
    Player player = players[ id ];
    // A volume of 0 means sound off, so the player is not started.
    if ( player == null || volume == 0 )
      return;
    try
    {
      current = id;
      // A player that is already started refuses a new loop count; the catch then leaves it
      // playing as it was.
      player.setLoopCount( loops );
      setVolume( id, volume );
      player.start();
    }
    catch ( Throwable e )
    {
      System.out.println( "no sound: " + e );
    }
  }

  /**
   * @return boolean True while sound id plays.
   */
  public boolean isPlaying( int id )
  {
    return players[ id ] != null && players[ id ].getState() == Player.STARTED;
  }

  /**
   * Stops sound id.
   */
  public void stop( int id )
  {
    try
    {
      if ( isPlaying( id ) )
        players[ id ].stop();
    }
    catch ( Throwable e )
    {
    }
  }

  /**
   * Sets the volume of sound id.
   */
  public void setVolume( int id, int volume )
  {
    if ( players[ id ] == null )
      return;
    // A player may offer no VolumeControl, and its sound then keeps its own level.
    VolumeControl control = ( VolumeControl )players[ id ].getControl( "VolumeControl" );
    if ( control != null )
      control.setLevel( volume );
  }
}
