package norriLia.library;

import java.util.Arrays;

/**
 * Data structure used to store reaction partitions with constant-time insertion/deletion.
 *
 */
public class ReactionPartition
  {
  private final int[] fastReactions;      /* Array with fast reactions positioned in
                                             [0, numFastReactions-1] (the other reactions
                                             could be anything else). */
  private int numFastReactions;
  private final int[] slowReactions;      /* Array with slow reactions positioned in
                                             [0, numSlowReactions-1] (the other reactions
                                             could be anything else). */
  private int numSlowReactions;
  /**
   * Encodes each reaction's list and position: 0 is unknown, +(k+1) is fast at index k, and -(k+1)
   * is slow at index k. The +1 keeps index 0 apart from unknown; slow at index 0 is stored as -1.
   */
  private final int[] reactionTypeAndPosition;
  
  
  // This array allows constant time insertion/deletion/switch in fastReactions and slowReactions.
  // It addresses two purposes:
  //   - distinguishing between fast, slow or unknown reactions;
  //   - knowing where a reaction is placed (index) in fast and slow reactions.
  // We use a negative value for slow reactions and we have to increment their index by 1
  // to cope with the case of a reaction whose index in slowReactions is 0.
  // On the contrary, a positive value indicates a fast reaction.
  
  private final int UNKNOWN_TYPE = 0;
  private final int SLOW_TYPE_MULTIPLIER = -1;
  private final int FAST_TYPE_MULTIPLIER = 1;
  
  
  /**
   * Each array has room for nReact entries. A reaction id in [0, nReact) stays in at most one list
   * only if add is called on reactions that are currently unknown.
   */
  public ReactionPartition(int nReact)
    {
    this.numFastReactions = 0;
    this.numSlowReactions = 0;
    this.fastReactions = new int[nReact];
    this.slowReactions = new int[nReact];
    this.reactionTypeAndPosition = new int[nReact];
    }
  
  /**
   * Only the counts and codes are reset. Old array contents beyond the counts are ignored.
   */
  public void clear()
    {
    this.numFastReactions = 0;
    this.numSlowReactions = 0;
    Arrays.fill(this.reactionTypeAndPosition, UNKNOWN_TYPE);
    }
  
  public void addFastReaction(int i) 
    {
    fastReactions[numFastReactions] = i;
    reactionTypeAndPosition[i] = FAST_TYPE_MULTIPLIER * (numFastReactions + 1);
    numFastReactions++;
    }
  
  public int getFastReactionNumber()
    {
    return numFastReactions;
    }
  
  public int getFastReaction(int i)
    {
    if (i >= numFastReactions)
      return -1;
    else
      return fastReactions[i];
    }
  
  /**
   * i is a position in fastReactions, not a reaction id. The last entry is moved into the gap, so
   * order is not preserved. The removed element is marked unknown after the swap because, when i
   * is the last position, the swap rewrites its own code and the reset must win.
   */
  public int removeFastReaction(int i) 
    {
    if (i >= numFastReactions)
      return -1;
    else
      {
      int removedElement = fastReactions[i];
      // (swap operation)
      fastReactions[i] = fastReactions[numFastReactions - 1];
      reactionTypeAndPosition[fastReactions[i]] = FAST_TYPE_MULTIPLIER * (i + 1);
      // (end swap op.)
      reactionTypeAndPosition[removedElement] = UNKNOWN_TYPE;
      numFastReactions--;
      return removedElement;
      }
    }
  
  public boolean isFastReaction(int i)
    {
    return (reactionTypeAndPosition[i] * FAST_TYPE_MULTIPLIER) > 0;
    }
  
  public void addSlowReaction(int i) 
    {
    slowReactions[numSlowReactions] = i;
    reactionTypeAndPosition[i] = SLOW_TYPE_MULTIPLIER * (numSlowReactions + 1);
    numSlowReactions++;
    }
  
  public int getSlowReactionNumber()
    {
    return numSlowReactions;
    }
  
  public int getSlowReaction(int i)
    {
    if (i >= numSlowReactions)
      return -1;
    else
      return slowReactions[i];
    }
  
  /**
   * Same swap-removal as removeFastReaction, with i as a position in slowReactions.
   */
  public int removeSlowReaction(int i) 
    {
    if (i >= numSlowReactions)
      return -1;
    else
      {
      int removedElement = slowReactions[i];
      // (swap operation)
      slowReactions[i] = slowReactions[numSlowReactions - 1];
      reactionTypeAndPosition[slowReactions[i]] = SLOW_TYPE_MULTIPLIER * (i + 1);
      // (end swap op.)
      reactionTypeAndPosition[removedElement] = UNKNOWN_TYPE;
      numSlowReactions--;
      return removedElement;
      }
    }
  
  public boolean isSlowReaction(int i)
    {
    return (reactionTypeAndPosition[i] * SLOW_TYPE_MULTIPLIER) > 0;
    }
  
  public boolean isUnknownReaction(int i)
    {
    return reactionTypeAndPosition[i] == UNKNOWN_TYPE;
    }
  
  /**
   * The stored code turns back into a position: a slow code of -3 gives 3 - 1 = 2. Unknown
   * reactions are left as they are.
   */
  public void switchReaction(int i)
    {
    if (isSlowReaction(i))
      {
      removeSlowReaction(reactionTypeAndPosition[i] * SLOW_TYPE_MULTIPLIER - 1);
      addFastReaction(i);
      }
    else if (isFastReaction(i))
      {
      removeFastReaction(reactionTypeAndPosition[i] * FAST_TYPE_MULTIPLIER - 1);
      addSlowReaction(i);
      }
    }
  }
