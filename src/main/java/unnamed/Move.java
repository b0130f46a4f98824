package unnamed;

/**
 * A chess move as the engine lists it, or a record that holds a value.
 */
public class Move
{
  /** the square the piece leaves */
  public int from;
  /** the square the piece goes to */
  public int to;
  /** the ordering or search score */
  public int score;
  /** the kind of move, a sum of Board's flags */
  public int flags;
  /** the piece a pawn becomes; in a record, its value */
  public int value;
}
