package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import belrador.MainPRG;

/**
 * The chess position, its rules, the players' moves and the computer player's search.
 */
public class Board
{
  /** the search's stop and end-of-game marks */
  public static class SearchState
  {
    public boolean stopped;
    public boolean finished;
  }

  public MainPRG midlet;

  /*- sides and pieces */
  public final int white = 0;
  public final int black = 1;
  public final int empty = 2;
  public int[]     opponent = {1, 0};
  public final int pawn = 1;
  public final int knight = 2;
  public final int bishop = 3;
  public final int rook = 4;
  public final int queen = 5;
  public final int king = 6;
  /**
   * Indexed by piece code; the king counts 0, so material scores never include it.
   */
  public int[]     pieceValues = {0, 100, 320, 330, 500, 900, 0};

  /*- move flags */
  public final int captureFlag = 1;
  public final int promotionFlag = 2;
  public final int castleFlag = 4;
  public final int enPassantFlag = 8;
  public final int doublePushFlag = 16;
  public final int mateFlag = 32;

  /*- the position and its copy on screen */
  public byte[]  pieces = new byte[ 64 ];
  /**
   * Squares count rank * 8 + file, so 0 is a1 and 63 is h8; newGame puts white on squares 0 to 15.
   * colors holds white, black or empty for each square.
   */
  public byte[]  colors = new byte[ 64 ];
  public byte[]  boardPieces = new byte[ 64 ];
  public byte[]  boardColors = new byte[ 64 ];
  public int[]   kingSquare = new int[ 2 ];
  /** castling rights: 1 white short, 2 white long, 4 black short, 8 black long */
  public int     castleRights;
  /**
   * The square a pawn has just passed over with its double step, or -1 when there is none.
   */
  public int     epSquare = -1;
  public boolean whiteToMove = true;
  public boolean firstMove = true;
  public int     ply;
  public int     maxPlies = 400;

  /*- the player's move */
  public int     moveFromCode;
  public int     moveToCode;
  public byte    promotionPiece;
  public int     promotionMode;
  public int     movingPieceValue;
  public boolean illegalMove;
  public String  statusText = "";
  public String[] messages = new String[ 16 ];

  /*- end of the game */
  public int         result;
  public boolean     gameOver;
  public boolean     halted;
  public boolean     noLegalMove;
  public boolean     finalPosition;
  public SearchState searchState = new SearchState();

  /*- players and turns */
  public final int modeComputer = 0;
  public final int modeHuman = 1;
  public final int modeOther = 2;
  public int       moverMode;
  public int       nextMode;
  public boolean   altTurnEnabled = false;
  public boolean   showThinking;
  public boolean   timeControl = false;
  public int       movesToGo = 40;
  public int       movesPerControl = 40;
  public long      elapsed;
  public int       rootSide;
  public int       searchSide;
  public int       otherSide;

  /*- the search */
  public int     level = 1;
  public int     depth;
  public int     style = 2;
  public int     aspiration;
  public int     windowLow = 50;
  public int     windowHigh = 50;
  public int     margin;
  public int     averageScore;
  public int[]   scoreHistory = new int[ 2 ];
  public int     maxPly = 32;
  public Move[]  moveList;
  /**
   * Holds maxPly + 2 entries because generateMoves at a ply writes plyStart[ ply + 1 ].
   */
  public int[]   plyStart = new int[ maxPly + 2 ];
  public Move    bestMove;
  public int     bestScore;
  public int     bestMoveCode;
  public int     bestMoveFlags;
  /**
   * Five records per ply: the four that unmakeMove reads back, and a copy of the move.
   */
  public Move[][] undoStack;
  public Move    undoInfo = new Move();
  public int[]   pv = new int[ maxPly ];
  public int[]   lastPv = new int[ maxPly ];
  public int[][] pvTable = new int[ maxPly + 1 ][ maxPly + 1 ];
  public int[]   killerFirst = new int[ maxPly ];
  public int[]   killerSecond = new int[ maxPly ];
  public int[]   killerThird = new int[ maxPly ];
  /**
   * Indexed by from << 6 | to, so 64 * 64 = 4096 entries per side.
   */
  public short[][] historyTable = new short[ 2 ][ 4096 ];
  /**
   * A slot holds a position key, and hashMoves holds that position's best move as from << 8 | to.
   * A slot still 0 counts as unused in tableFill.
   */
  public int[]   hashTable = new int[ 10000 ];
  public int[]   hashMoves = new int[ 10000 ];
  public int     tableFill;
  public int[][][] zobrist;
  public int     nodes;
  public int     cutCount;
  public int     researchCount;
  public int     searchCount;
  public int     ponderMove;
  public int     nextPonderMove;
  public int     progressStart;

  /*- the game's record: moves, positions, the last move */
  public int[] gameMoves = new int[ maxPlies ];
  public int   gameLength;
  /**
   * Room for the game's keys and one more key per search ply, which search writes after keyCount.
   */
  public int[] positionKeys = new int[ maxPlies + maxPly + 2 ];
  public int   keyCount;
  public int   repetitionStart;
  public int   lastIrreversible;
  public int   lastFrom = -1;
  public int   lastTo = -1;
  public int[] pendingMoves = new int[ 1 ];
  public int   storedFrom;
  public int   storedTo;
  public int   storedFlags;

  /*- the opening library */
  public byte[]  libraryText;
  public int     libraryPos;
  public short   libraryMove;
  public short[] library = new short[ 4000 ];
  public int[]   lineStarts = new int[ 500 ];
  public int     libraryLines;
  public int     libraryLength;
  public boolean inBook;
  public Random  random = new Random();

  /*- move directions as file and rank steps */
  public static final int[][] knightSteps = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
  public static final int[][] kingSteps = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
  public static final byte[]  startPieces = {4, 2, 3, 5, 6, 3, 2, 4};

  /**
   * Creates the engine of the given game; its messages are the menu text's lines 33 to 48.
   */
  public Board( MainPRG midlet )
  {
    this.midlet = midlet;
    for ( int index = 0; index < 16; index++ )
      messages[ index ] = midlet != null && midlet.texts != null && 33 + index < midlet.texts.length ? midlet.texts[ 33 + index ] : "";
  }

  /**
   * Makes the search's tables and reads the opening library's text.
   */
  public void init()
  {
    // All plies share this list; a ply's moves run from plyStart[ ply ] to plyStart[ ply + 1 ], so
    // deeper plies stack after shallower ones.
    moveList = new Move[ 2000 ];
    for ( int index = 0; index < moveList.length; index++ )
      moveList[ index ] = new Move();
    undoStack = new Move[ maxPly + 1 ][ 5 ];
    for ( int p = 0; p <= maxPly; p++ )
    {
      for ( int index = 0; index < 5; index++ )
        undoStack[ p ][ index ] = new Move();
    }
    // A fixed seed gives the same keys on every run, so position keys do not change between runs.
    Random keys = new Random( 20061 );
    zobrist = new int[ 3 ][ 7 ][ 64 ];
    for ( int side = 0; side < 3; side++ )
    {
      for ( int piece = 0; piece < 7; piece++ )
      {
        for ( int square = 0; square < 64; square++ )
          zobrist[ side ][ piece ][ square ] = keys.nextInt();
      }
    }
    try
    {
      DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/library.txt" ) );
      byte[] buffer = new byte[ 65536 ];
      int length = 0, count;
      // A text longer than the 65536-byte buffer is cut off; the loop ends when read returns -1 at
      // the end or 0 once the buffer is full.
      while ( ( count = in.read( buffer, length, buffer.length - length ) ) > 0 )
        length += count;
      in.close();
      libraryText = new byte[ length ];
      System.arraycopy( buffer, 0, libraryText, 0, length );
    }
    catch ( Exception e )
    {
      // A missing or unreadable resource leaves an empty library rather than failing the game.
      libraryText = new byte[ 0 ];
    }
  }

  /**
   * Drops the tables when the game ends.
   */
  public void release()
  {
    moveList = null;
    undoStack = null;
    libraryText = null;
    hashTable = null;
    hashMoves = null;
  }

  /**
   * Copies a position's 64 squares.
   */
  public static void copyBoard( byte[] from, byte[] to )
  {
    System.arraycopy( from, 0, to, 0, 64 );
  }

  /**
   * Copies the position to the board on screen.
   */
  public void updatePieces()
  {
    copyBoard( pieces, boardPieces );
    copyBoard( colors, boardColors );
  }

  /**
   * Starts the game: the starting position, or the position that loadGame restored.
   */
  public void newGame( boolean restore )
  {
    if ( !restore )
    {
      for ( int square = 0; square < 64; square++ )
      {
        pieces[ square ] = 0;
        colors[ square ] = ( byte )empty;
      }
      for ( int file = 0; file < 8; file++ )
      {
        pieces[ file ] = startPieces[ file ];
        pieces[ 8 + file ] = ( byte )pawn;
        pieces[ 48 + file ] = ( byte )pawn;
        pieces[ 56 + file ] = startPieces[ file ];
        colors[ file ] = colors[ 8 + file ] = ( byte )white;
        colors[ 48 + file ] = colors[ 56 + file ] = ( byte )black;
      }
      whiteToMove = true;
      firstMove = true;
      ply = 0;
      historyTable = new short[ 2 ][ 4096 ];
    }
    // Castling stays possible while the king and the rook stand on their first squares.
    castleRights = 0;
    if ( isPiece( 4, king, white ) && isPiece( 7, rook, white ) )
      castleRights |= 1;
    if ( isPiece( 4, king, white ) && isPiece( 0, rook, white ) )
      castleRights |= 2;
    if ( isPiece( 60, king, black ) && isPiece( 63, rook, black ) )
      castleRights |= 4;
    if ( isPiece( 60, king, black ) && isPiece( 56, rook, black ) )
      castleRights |= 8;
    epSquare = -1;
    refresh();
    result = 0;
    gameOver = false;
    halted = false;
    noLegalMove = false;
    finalPosition = false;
    searchState.finished = false;
    searchState.stopped = false;
    depth = 0;
    keyCount = 0;
    repetitionStart = 0;
    // The move counter at the last irreversible point; it starts at the current ply.
    lastIrreversible = ply;
    // The starting position is the first key that search compares repetitions against.
    positionKeys[ keyCount++ ] = positionKey( sideToMove() );
    // The moves before a restored position are not known, so the library can't follow them.
    gameLength = restore ? -1 : 0;
    statusText = "";
  }

  /**
   * @return boolean True if the square holds the given piece of the given side.
   */
  public boolean isPiece( int square, int piece, int side )
  {
    return pieces[ square ] == piece && colors[ square ] == side;
  }

  /**
   * @return int The side whose turn it is.
   */
  public int sideToMove()
  {
    return whiteToMove ? white : black;
  }

  /**
   * Finds the kings again after the position was changed from outside.
   */
  public void refresh()
  {
    for ( int square = 0; square < 64; square++ )
    {
      if ( pieces[ square ] == king )
        kingSquare[ colors[ square ] ] = square;
    }
  }

  /**
   * Passes the turn after a move and remembers the new position.
   */
  public void afterMove()
  {
    whiteToMove = !whiteToMove;
    firstMove = false;
    // Keys are stored only up to maxPlies, which leaves room after them for search's per-ply keys.
    if ( keyCount < maxPlies )
      positionKeys[ keyCount++ ] = positionKey( sideToMove() );
  }

  /**
   * @return int The hash key of the position with the given side to move.
   */
  public int positionKey( int side )
  {
    // A black-to-move position starts from a different constant, so the same placement with a
    // different side to move gets a different key.
    int key = side == white ? 0 : 0x5bd1e995;
    for ( int square = 0; square < 64; square++ )
    {
      if ( pieces[ square ] != 0 )
        key ^= zobrist[ colors[ square ] ][ pieces[ square ] ][ square ];
    }
    // The shift binds before ^. The castling bits sit in bits 0 to 3 and epSquare + 1 from bit 8
    // on, so no en passant square adds 0, and e3 (square 20) adds 21 << 8 = 5376.
    return key ^ castleRights ^ ( epSquare + 1 ) << 8;
  }

  /**
   * Adds a move to the list at index n and gives it its ordering score.
   *
   * @return int The next free index.
   */
  public int addMove( int n, int player, int ply, int from, int to, int flags, int promotion, int hashMove )
  {
    // When the list is full, the move is dropped without notice.
    if ( n >= moveList.length )
      return n;
    Move move = moveList[ n ];
    move.from = from;
    move.to = to;
    move.flags = flags;
    move.value = promotion;
    int code = from << 8 | to;
    int score = historyTable[ player ][ from << 6 | to ];
    if ( ( flags & captureFlag ) != 0 )
      score += 100000 + 10 * pieceValues[ ( flags & enPassantFlag ) != 0 ? pawn : pieces[ to ] ] - pieces[ from ];
    if ( promotion != 0 )
      score += 90000 + pieceValues[ promotion ];
    if ( ply < maxPly && ( code == killerFirst[ ply ] || code == killerSecond[ ply ] || code == killerThird[ ply ] ) )
      score += 50000;
    // The hash move outranks every other bonus, so it is always tried first.
    if ( code == hashMove )
      score += 1000000;
    move.score = score;
    return n + 1;
  }

  /**
   * Adds a pawn move, as four moves when it promotes.
   *
   * @return int The next free index.
   */
  public int addPawnMove( int n, int player, int ply, int from, int to, int flags, int hashMove )
  {
    // Squares below 8 or above 55 are the first and last ranks; only a promotion reaches them.
    if ( to < 8 || to > 55 )
    {
      // The promotions are added in the order queen, rook, bishop, knight.
      for ( int piece = queen; piece >= knight; piece-- )
        n = addMove( n, player, ply, from, to, flags | promotionFlag, piece, hashMove );
      return n;
    }
    return addMove( n, player, ply, from, to, flags, 0, hashMove );
  }

  /**
   * Writes the moves of the player from moveList[ plyStart[ ply ] ] on and sets plyStart[ ply + 1 ].
   * A move may still leave the player's king in check.
   */
  public void generateMoves( int player, int ply )
  {
    generateMoves( player, ply, 0 );
  }

  /**
   * Writes the moves of the player, giving the hash move the first place.
   */
  public void generateMoves( int player, int ply, int hashMove )
  {
    int n = plyStart[ ply ];
    int enemy = opponent[ player ];
    for ( int from = 0; from < 64; from++ )
    {
      if ( colors[ from ] != player )
        continue;
      int piece = pieces[ from ];
      int file = from & 7, rank = from >> 3;
      if ( piece == pawn )
      {
        int dir = player == white ? 8 : -8;
        // A pawn never stands on the last rank, so to stays inside the board.
        int to = from + dir;
        if ( colors[ to ] == empty )
        {
          n = addPawnMove( n, player, ply, from, to, 0, hashMove );
          int startRank = player == white ? 1 : 6;
          if ( rank == startRank && colors[ to + dir ] == empty )
            n = addMove( n, player, ply, from, to + dir, doublePushFlag, 0, hashMove );
        }
        for ( int side = -1; side <= 1; side += 2 )
        {
          if ( file + side < 0 || file + side > 7 )
            continue;
          int target = to + side;
          if ( colors[ target ] == enemy )
            n = addPawnMove( n, player, ply, from, target, captureFlag, hashMove );
          else if ( target == epSquare )
            n = addMove( n, player, ply, from, target, captureFlag | enPassantFlag, 0, hashMove );
        }
      }
      else if ( piece == knight || piece == king )
      {
        int[][] steps = piece == knight ? knightSteps : kingSteps;
        for ( int index = 0; index < 8; index++ )
        {
          int f = file + steps[ index ][ 0 ], r = rank + steps[ index ][ 1 ];
          if ( f < 0 || f > 7 || r < 0 || r > 7 || colors[ r * 8 + f ] == player )
            continue;
          n = addMove( n, player, ply, from, r * 8 + f, colors[ r * 8 + f ] == enemy ? captureFlag : 0, 0, hashMove );
        }
      }
      else
      {
        // Bishops use the diagonal steps (odd indexes), rooks the straight ones, queens all eight.
        for ( int index = 0; index < 8; index++ )
        {
          if ( piece == bishop && ( index & 1 ) == 0 || piece == rook && ( index & 1 ) == 1 )
            continue;
          int f = file + kingSteps[ index ][ 0 ], r = rank + kingSteps[ index ][ 1 ];
          while ( f >= 0 && f <= 7 && r >= 0 && r <= 7 && colors[ r * 8 + f ] != player )
          {
            boolean capture = colors[ r * 8 + f ] == enemy;
            n = addMove( n, player, ply, from, r * 8 + f, capture ? captureFlag : 0, 0, hashMove );
            if ( capture )
              break;
            f += kingSteps[ index ][ 0 ];
            r += kingSteps[ index ][ 1 ];
          }
        }
      }
    }
    // Castling: the king and rook in place, the squares between them empty, the king not in check
    // and not passing an attacked square.
    int base = player == white ? 0 : 56;
    // This side's two castling bits: 1 for short, 2 for long. For black they are bits 4 and 8
    // shifted down.
    int rights = player == white ? castleRights & 3 : castleRights >> 2 & 3;
    // Whether the rook is present is not rechecked; this relies on makeMove clearing the right
    // when a king or rook leaves its square or a rook is captured there.
    if ( ( rights & 1 ) != 0 && colors[ base + 5 ] == empty && colors[ base + 6 ] == empty
          && !isAttacked( base + 4, enemy ) && !isAttacked( base + 5, enemy ) && !isAttacked( base + 6, enemy ) )
      n = addMove( n, player, ply, base + 4, base + 6, castleFlag, 0, hashMove );
    // On the long side the b-file square must be empty but may be attacked; only the king's
    // squares e, d and c are checked.
    if ( ( rights & 2 ) != 0 && colors[ base + 3 ] == empty && colors[ base + 2 ] == empty && colors[ base + 1 ] == empty
          && !isAttacked( base + 4, enemy ) && !isAttacked( base + 3, enemy ) && !isAttacked( base + 2, enemy ) )
      n = addMove( n, player, ply, base + 4, base + 2, castleFlag, 0, hashMove );
    // Marks where the next ply's moves start in the shared list.
    plyStart[ ply + 1 ] = n;
  }

  /**
   * Brings the move with the best score of moveList[ i..last ] to i.
   */
  public void orderMoves( int i, int last, int player )
  {
    // One selection-sort step. Calling it before each move tries the moves best first, and after a
    // cutoff the rest stay unsorted.
    int best = i;
    for ( int index = i + 1; index <= last; index++ )
    {
      if ( moveList[ index ].score > moveList[ best ].score )
        best = index;
    }
    Move move = moveList[ i ];
    moveList[ i ] = moveList[ best ];
    moveList[ best ] = move;
  }

  /**
   * @return boolean True if a piece of side by attacks the square.
   */
  public boolean isAttacked( int square, int by )
  {
    int file = square & 7, rank = square >> 3;
    // Pawns of white attack upward, so a white attacker stands one rank below.
    int pawnRank = by == white ? rank - 1 : rank + 1;
    for ( int side = -1; side <= 1; side += 2 )
    {
      if ( pawnRank >= 0 && pawnRank <= 7 && file + side >= 0 && file + side <= 7
            && isPiece( pawnRank * 8 + file + side, pawn, by ) )
        return true;
    }
    for ( int index = 0; index < 8; index++ )
    {
      int f = file + knightSteps[ index ][ 0 ], r = rank + knightSteps[ index ][ 1 ];
      if ( f >= 0 && f <= 7 && r >= 0 && r <= 7 && isPiece( r * 8 + f, knight, by ) )
        return true;
      f = file + kingSteps[ index ][ 0 ];
      r = rank + kingSteps[ index ][ 1 ];
      // distance lets a king attack only from the neighbouring square.
      int distance = 1;
      while ( f >= 0 && f <= 7 && r >= 0 && r <= 7 )
      {
        int target = r * 8 + f;
        if ( colors[ target ] != empty )
        {
          int piece = pieces[ target ];
          // Odd step indexes are diagonal, where a bishop attacks; even ones are straight, where a
          // rook attacks. A queen attacks along both.
          if ( colors[ target ] == by && ( piece == queen || distance == 1 && piece == king
                || piece == ( ( index & 1 ) == 1 ? bishop : rook ) ) )
            return true;
          // The first piece on a ray blocks everything behind it.
          break;
        }
        f += kingSteps[ index ][ 0 ];
        r += kingSteps[ index ][ 1 ];
        distance++;
      }
    }
    return false;
  }

  /**
   * @return boolean True if the king of the side is attacked.
   */
  public boolean inCheck( int side )
  {
    return isAttacked( kingSquare[ side ], opponent[ side ] );
  }

  /**
   * Plays a move of the player; u1 to u4 keep what unmakeMove needs, undo gets a copy of the move.
   */
  public void makeMove( int player, Move move, Move u1, Move u2, Move u3, Move u4, Move undo )
  {
    int from = move.from, to = move.to, flags = move.flags;
    u2.flags = castleRights;
    u2.to = epSquare;
    u4.value = pieces[ from ];
    // An en passant capture takes the pawn behind the target square, not the target square itself.
    int captured = ( flags & enPassantFlag ) != 0 ? ( player == white ? to - 8 : to + 8 ) : to;
    u1.from = captured;
    // The square is recorded before it is cleared. For a non-capture this records an empty square,
    // which unmakeMove then puts back.
    u1.value = pieces[ captured ];
    u1.flags = colors[ captured ];
    pieces[ captured ] = 0;
    colors[ captured ] = ( byte )empty;
    // The captured square is cleared first: for a normal capture it is the same as to, so the
    // mover written here must not be wiped.
    pieces[ to ] = ( byte )( move.value != 0 ? move.value : pieces[ from ] );
    colors[ to ] = ( byte )player;
    pieces[ from ] = 0;
    colors[ from ] = ( byte )empty;
    u3.from = -1;
    if ( ( flags & castleFlag ) != 0 )
    {
      // Short castling to base + 6 moves the rook from base + 7 to base + 5; long castling to base
      // + 2 moves it from base + 0 to base + 3.
      u3.from = to > from ? to + 1 : to - 2;
      u3.to = to > from ? to - 1 : to + 1;
      pieces[ u3.to ] = ( byte )rook;
      colors[ u3.to ] = ( byte )player;
      pieces[ u3.from ] = 0;
      colors[ u3.from ] = ( byte )empty;
    }
    // (from + to) >> 1 is the skipped square: e2 (12) to e4 (28) gives 20, e3.
    epSquare = ( flags & doublePushFlag ) != 0 ? from + to >> 1 : -1;
    // A king leaving its square clears both of its rights; a rook leaving or being captured on its
    // corner clears one.
    castleRights &= castleMask( from ) & castleMask( to );
    if ( u4.value == king )
      kingSquare[ player ] = to;
    undo.from = from;
    undo.to = to;
    undo.flags = flags;
    undo.value = move.value;
  }

  /**
   * @return int The castling rights that stay when a piece leaves or reaches the square.
   */
  public static int castleMask( int square )
  {
    if ( square == 4 )
      return ~3;
    if ( square == 60 )
      return ~12;
    if ( square == 7 )
      return ~1;
    if ( square == 0 )
      return ~2;
    if ( square == 63 )
      return ~4;
    if ( square == 56 )
      return ~8;
    return ~0;
  }

  /**
   * Takes back a move that makeMove played with the same records.
   */
  public void unmakeMove( int player, Move move, Move u1, Move u2, Move u3, Move u4 )
  {
    int from = move.from, to = move.to;
    // The reverse of makeMove: clear to first, then restore the captured square, which is to
    // itself unless the capture was en passant.
    pieces[ to ] = 0;
    colors[ to ] = ( byte )empty;
    pieces[ u1.from ] = ( byte )u1.value;
    colors[ u1.from ] = ( byte )u1.flags;
    // Puts back the recorded piece type, so a promoted piece turns back into its pawn.
    pieces[ from ] = ( byte )u4.value;
    colors[ from ] = ( byte )player;
    if ( u3.from >= 0 )
    {
      pieces[ u3.from ] = ( byte )rook;
      colors[ u3.from ] = ( byte )player;
      pieces[ u3.to ] = 0;
      colors[ u3.to ] = ( byte )empty;
    }
    castleRights = u2.flags;
    epSquare = u2.to;
    if ( u4.value == king )
      kingSquare[ player ] = from;
  }

  /**
   * Makes a move of the game's record: from, to and flags, played by commitMove.
   */
  public void storeMove( int from, int to, int flags )
  {
    storedFrom = from;
    storedTo = to;
    // The mate mark is for display only and is not kept with the game's move.
    storedFlags = flags & ~mateFlag;
  }

  /**
   * Makes the stored move the game's last move.
   */
  public void commitMove()
  {
    lastFrom = storedFrom;
    lastTo = storedTo;
    pendingMoves[ 0 ] = storedFrom << 8 | storedTo;
    // Reads the promoted piece from the board, so this must run after makeMove.
    promotionPiece = ( byte )( ( storedFlags & promotionFlag ) != 0 ? pieces[ storedTo ] : 0 );
    ply++;
  }

  /**
   * Adds a move to the game's record, which the opening library follows.
   */
  public void recordMove( int code )
  {
    if ( gameLength >= 0 && gameLength < gameMoves.length )
      gameMoves[ gameLength++ ] = code;
  }

  /**
   * Starts a new window of positions that may repeat, after a move that can't be taken back.
   */
  public void markIrreversible()
  {
    repetitionStart = keyCount;
  }

  /**
   * @return char[] The characters of a move text such as "e2e4" or "e7e8=D".
   */
  public static char[] toMoveChars( String s )
  {
    return s.toCharArray();
  }

  /**
   * Plays the move written from offset on (file, rank, file, rank, and "=D", "=T", "=F" or "=C" for a
   * promotion) if it is legal for the side to move.
   *
   * @return int 1 if the move was played, 0 if it is not legal.
   */
  public int parseMove( char[] chars, int offset )
  {
    if ( chars.length < offset + 4 )
      return 0;
    // The characters are not checked; anything outside a to h and 1 to 8 gives a square that
    // matches no generated move, so the move is refused.
    int from = chars[ offset ] - 'a' + 8 * ( chars[ offset + 1 ] - '1' );
    int to = chars[ offset + 2 ] - 'a' + 8 * ( chars[ offset + 3 ] - '1' );
    int promotion = queen;
    if ( chars.length > offset + 5 && chars[ offset + 4 ] == '=' )
      promotion = "CFTD".indexOf( chars[ offset + 5 ] ) + knight;
    int side = sideToMove();
    // Uses ply 1's part of the shared list from index 0, overwriting any search moves there.
    plyStart[ 1 ] = 0;
    generateMoves( side, 1 );
    for ( int index = plyStart[ 1 ]; index < plyStart[ 2 ]; index++ )
    {
      Move move = moveList[ index ];
      // A non-promotion move has value 0 and matches whatever promotion letter was written.
      if ( move.from != from || move.to != to || move.value != 0 && move.value != promotion )
        continue;
      Move[] undo = undoStack[ 0 ];
      makeMove( side, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ], undoInfo );
      if ( inCheck( side ) )
      {
        unmakeMove( side, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ] );
        return 0;
      }
      storeMove( from, to, move.flags );
      commitMove();
      recordMove( pendingMoves[ 0 ] );
      // undo[ 3 ].value is the type of the piece that moved. Pawn moves and captures can't repeat
      // earlier positions, so the repetition window starts again.
      if ( undo[ 3 ].value == pawn || ( move.flags & captureFlag ) != 0 )
      {
        lastIrreversible = ply;
        markIrreversible();
      }
      return 1;
    }
    return 0;
  }

  /**
   * @return boolean True if the side to move has a legal move.
   */
  public boolean canMove()
  {
    int side = sideToMove();
    plyStart[ 1 ] = 0;
    generateMoves( side, 1 );
    Move[] undo = undoStack[ 0 ];
    for ( int index = plyStart[ 1 ]; index < plyStart[ 2 ]; index++ )
    {
      // undo[ 4 ] is only a scratch copy here.
      makeMove( side, moveList[ index ], undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ], undo[ 4 ] );
      boolean legal = !inCheck( side );
      unmakeMove( side, moveList[ index ], undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ] );
      if ( legal )
        return true;
    }
    return false;
  }

  /**
   * Says in statusText what the position means: the start, check, checkmate, stalemate or draw. A finished
   * game ends here.
   */
  public void updateDisplay()
  {
    int side = sideToMove();
    String said = null;
    if ( result == 1 )
    {
      said = inCheck( side ) ? messages[ 3 ] + " " + messages[ side == white ? 7 : 6 ] : messages[ 4 ];
      gameOver = true;
    }
    else if ( result == 2 )
    {
      said = messages[ 5 ];
      gameOver = true;
    }
    else if ( noLegalMove )
    {
      said = messages[ 10 ];
      halted = true;
    }
    else if ( statusText.length() == 0 )
      said = messages[ ply == 0 ? 11 : 12 ] + ": " + messages[ side == white ? 8 : 9 ];
    else if ( inCheck( side ) )
      said = messages[ 2 ];
    if ( said != null )
      statusText = statusText.length() == 0 ? said : statusText + " " + said;
  }

  /**
   * Prepares a new search.
   */
  public void resetSearch()
  {
    searchState.stopped = false;
    depth = 0;
    nodes = 0;
  }

  /**
   * @return int The static score of the position for the side.
   */
  public int evaluate( int side )
  {
    int score = 0;
    for ( int square = 0; square < 64; square++ )
    {
      int piece = pieces[ square ];
      if ( piece == 0 )
        continue;
      int file = square & 7, rank = square >> 3;
      int forward = colors[ square ] == white ? rank : 7 - rank;
      // Pieces near the centre are worth a little more; pawns gain as they advance.
      int centre = 7 - Math.abs( 2 * file - 7 ) / 2 - Math.abs( 2 * rank - 7 ) / 2;
      int value = pieceValues[ piece ];
      if ( piece == pawn )
        value += 4 * forward + ( file > 1 && file < 6 ? centre : 0 );
      else if ( piece == knight || piece == bishop )
        value += 3 * centre - ( forward == 0 ? 10 : 0 );
      else if ( piece == queen )
        value += centre;
      else if ( piece == king )
        value += forward == 0 ? 10 : -10 * forward;
      score += colors[ square ] == side ? value : -value;
    }
    return score;
  }

  /**
   * Puts the static score of the position for the player into score.value.
   */
  public void evaluate( int player, Move score )
  {
    score.value = evaluate( player );
  }

  /**
   * Searches the captures until the position is quiet.
   *
   * @return int The score for the player.
   */
  public int quiesce( int player, int ply, int alpha, int beta )
  {
    nodes++;
    int best = evaluate( player );
    // Stand pat: the static score is a floor. The search also stops near maxPly, or when fewer
    // than 256 list entries remain for this ply's moves.
    if ( best >= beta || ply >= maxPly - 1 || plyStart[ ply ] > moveList.length - 256 )
      return best;
    if ( best > alpha )
      alpha = best;
    generateMoves( player, ply );
    Move[] undo = undoStack[ ply ];
    for ( int index = plyStart[ ply ]; index < plyStart[ ply + 1 ]; index++ )
    {
      orderMoves( index, plyStart[ ply + 1 ] - 1, player );
      Move move = moveList[ index ];
      // Moves come out in score order, and the loop ends at the first one without the capture
      // flag.
      if ( ( move.flags & captureFlag ) == 0 )
        break;
      makeMove( player, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ], undo[ 4 ] );
      if ( inCheck( player ) )
      {
        unmakeMove( player, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ] );
        continue;
      }
      int value = -quiesce( opponent[ player ], ply + 1, -beta, -alpha );
      unmakeMove( player, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ] );
      if ( value > best )
      {
        best = value;
        if ( value > alpha )
          alpha = value;
        if ( value >= beta )
          break;
      }
    }
    return best;
  }

  /**
   * Alpha-beta search of the player's moves to the given depth. At ply 1 the root moves are the ones
   * already in moveList; the best goes to bestMove and the front of the list, the principal variation to pv.
   *
   * @param line the caller's record of the line, left as it is
   *
   * @return int The score for the player; a mate in n plies scores 10000 - n.
   */
  public int search( int player, int ply, int depth, int alpha, int beta, int[] pv, Move line )
  {
    searchCount++;
    // Clears this ply's line, so a node that returns early leaves an empty line.
    pvTable[ ply ][ ply ] = 0;
    if ( depth <= 0 )
      return quiesce( player, ply, alpha, beta );
    nodes++;
    int key = positionKey( player );
    if ( ply > 1 )
    {
      // A position that stood before, in the game or on the way here, is a draw.
      positionKeys[ keyCount + ply - 2 ] = key;
      for ( int index = repetitionStart; index < keyCount + ply - 2; index++ )
      {
        if ( positionKeys[ index ] == key )
          return 0;
      }
      if ( ply >= maxPly - 1 || plyStart[ ply ] > moveList.length - 256 )
        return evaluate( player );
    }
    // The mask clears the sign bit so the slot is never negative.
    int slot = ( key & 0x7fffffff ) % hashTable.length;
    if ( ply > 1 )
      generateMoves( player, ply, hashTable[ slot ] == key ? hashMoves[ slot ] : 0 );
    int first = plyStart[ ply ], end = plyStart[ ply + 1 ];
    // -20000 is below any mate score, so the first legal move always replaces it.
    int best = -20000, legal = 0;
    Move bestHere = null;
    Move[] undo = undoStack[ ply ];
    if ( ply == 1 )
      progressStart = midlet == null ? 0 : midlet.searchPercent;
    for ( int index = first; index < end; index++ )
    {
      orderMoves( index, end - 1, player );
      Move move = moveList[ index ];
      makeMove( player, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ], undo[ 4 ] );
      if ( inCheck( player ) )
      {
        unmakeMove( player, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ] );
        if ( ply == 1 )
          move.score = -20000;
        continue;
      }
      legal++;
      // Negamax: the child's window is the negated bounds, narrowed by the best score found so
      // far.
      int value = -search( opponent[ player ], ply + 1, depth - 1, -beta, -Math.max( alpha, best ), pv, line );
      unmakeMove( player, move, undo[ 0 ], undo[ 1 ], undo[ 2 ], undo[ 3 ] );
      if ( ply == 1 )
      {
        move.score = value;
        showProgress( index - first + 1, end - first );
      }
      if ( value > best )
      {
        best = value;
        bestHere = move;
        pvTable[ ply ][ ply ] = move.from << 8 | move.to;
        int next = ply + 1;
        // Copies the child's line after this move, up to the 0 that ends it.
        for ( ; next < maxPly && pvTable[ ply + 1 ][ next ] != 0; next++ )
          pvTable[ ply ][ next ] = pvTable[ ply + 1 ][ next ];
        if ( next < maxPly )
          pvTable[ ply ][ next ] = 0;
        if ( value >= beta )
        {
          cutCount++;
          if ( ( move.flags & captureFlag ) == 0 )
          {
            int code = move.from << 8 | move.to;
            // Only a new move shifts the killers down, so the same move never fills two slots.
            if ( code != killerFirst[ ply ] )
            {
              killerThird[ ply ] = killerSecond[ ply ];
              killerSecond[ ply ] = killerFirst[ ply ];
              killerFirst[ ply ] = code;
            }
            // Deeper cutoffs weigh more: depth 3 adds 9.
            addHistory( player, move.from << 6 | move.to, depth * depth );
          }
          break;
        }
      }
    }
    if ( legal == 0 )
      best = inCheck( player ) ? ply - 10000 : 0;
    if ( bestHere != null )
    {
      // Only the best move is stored, for move ordering; a colliding key simply overwrites the
      // slot.
      if ( hashTable[ slot ] == 0 )
        tableFill++;
      hashTable[ slot ] = key;
      hashMoves[ slot ] = bestHere.from << 8 | bestHere.to;
    }
    if ( ply == 1 )
      finishRoot( bestHere, best, first, end, pv );
    return best;
  }

  /**
   * Ends a root search: the best move goes to bestMove and the front of the list, its line to pv.
   */
  public void finishRoot( Move bestHere, int best, int first, int end, int[] pv )
  {
    if ( bestHere == null )
      bestHere = moveList[ first ];
    for ( int index = first; index < end; index++ )
    {
      if ( moveList[ index ] == bestHere )
      {
        moveList[ index ] = moveList[ first ];
        moveList[ first ] = bestHere;
      }
    }
    bestMove = bestHere;
    bestMove.score = best;
    bestMove.flags &= ~mateFlag;
    // Any score above 9000 can only come from a mate, since material scores stay far below it.
    if ( best > 9000 )
      bestMove.flags |= mateFlag;
    // bestScore only ever rises here.
    if ( best > bestScore )
    {
      bestScore = best;
      bestMoveCode = bestMove.from << 8 | bestMove.to;
      bestMoveFlags = bestMove.flags;
    }
    for ( int index = 1; index < maxPly; index++ )
      pv[ index ] = pvTable[ 1 ][ index ];
  }

  /**
   * Raises the history score of a move, halving the player's table when it grows too large.
   */
  public void addHistory( int player, int index, int amount )
  {
    // Halving the whole table keeps every entry under 30000, inside the range of a short.
    if ( historyTable[ player ][ index ] + amount > 30000 )
    {
      for ( int loop = 0; loop < 4096; loop++ )
        historyTable[ player ][ loop ] >>= 1;
    }
    historyTable[ player ][ index ] += amount;
  }

  /**
   * Moves the search's progress bar on as the root moves are done.
   */
  public void showProgress( int done, int total )
  {
    if ( midlet == null || !showThinking )
      return;
    // The bar runs from progressStart to nextPercent and never moves back: from 20 to 60, with 5
    // of 20 moves done, it shows 20 + 40 * 5 / 20 = 30.
    midlet.searchPercent = Math.max( midlet.searchPercent, progressStart + ( midlet.nextPercent - progressStart ) * done / total );
    if ( midlet.canvas.showProgress )
      midlet.canvas.redraw();
  }

  /**
   * Empties the hash table.
   */
  public void compact()
  {
    for ( int index = 0; index < hashTable.length; index++ )
      hashTable[ index ] = 0;
    tableFill = 0;
  }

  /**
   * Reads the library's next move, as from << 8 | to, into libraryMove.
   *
   * @return int 1 for a move, 0 at the end of a line, -1 at the end of the library.
   */
  public int readLibraryMove( int side )
  {
    // Spaces and carriage returns separate moves; a line feed ends a line.
    while ( libraryPos < libraryText.length && ( libraryText[ libraryPos ] == ' ' || libraryText[ libraryPos ] == 13 ) )
      libraryPos++;
    if ( libraryPos >= libraryText.length )
      return -1;
    if ( libraryText[ libraryPos ] == 10 )
    {
      libraryPos++;
      return 0;
    }
    // The four characters are read without a bounds check, so the text must hold only whole moves.
    int from = libraryText[ libraryPos ] - 'a' + 8 * ( libraryText[ libraryPos + 1 ] - '1' );
    int to = libraryText[ libraryPos + 2 ] - 'a' + 8 * ( libraryText[ libraryPos + 3 ] - '1' );
    // The largest code, 63 << 8 | 63 = 16191, fits in a short.
    libraryMove = ( short )( from << 8 | to );
    libraryPos += 4;
    return 1;
  }

  /**
   * Makes bestMove a library move that follows the game so far, with the reply after it in
   * nextPonderMove; without one, the library is left.
   */
  public void playBookMove( int ponderMove )
  {
    // found counts the lines that follow; the k-th of them replaces chosen with chance 1 / k.
    int found = 0, chosen = -1;
    // After a restored position gameLength is -1, so no line is tried and the library is left.
    for ( int line = 0; line < libraryLines && gameLength >= 0; line++ )
    {
      int start = lineStarts[ line ];
      int end = line + 1 < libraryLines ? lineStarts[ line + 1 ] : libraryLength;
      // The line must be longer than the game so far, so that it still has a next move.
      boolean follows = end - start > gameLength;
      for ( int index = 0; follows && index < gameLength; index++ )
        follows = library[ start + index ] == gameMoves[ index ];
      // Each line that follows is chosen with the same chance.
      if ( follows && random.nextInt( ++found ) == 0 )
        chosen = line;
    }
    if ( chosen >= 0 )
    {
      int start = lineStarts[ chosen ] + gameLength;
      int end = chosen + 1 < libraryLines ? lineStarts[ chosen + 1 ] : libraryLength;
      for ( int index = plyStart[ 1 ]; index < plyStart[ 2 ]; index++ )
      {
        Move move = moveList[ index ];
        // Only moves with value 0 match, so a promotion is never played from the library.
        if ( ( move.from << 8 | move.to ) == library[ start ] && move.value == 0 )
        {
          bestMove = move;
          bestMove.score = 0;
          // The library's reply after this move, or 0 when the line ends here.
          nextPonderMove = start + 1 < end ? library[ start + 1 ] : 0;
          return;
        }
      }
    }
    // Once no line follows the game, the library stays left for the rest of the game.
    inBook = false;
  }
}
