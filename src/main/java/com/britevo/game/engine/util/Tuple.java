package com.britevo.game.engine.util;

/**
 * A Tuple implementation...
 * 
 * @param <FIRST>
 *           The first type.
 * @param <SECOND>
 *           The second type.
 */
public class Tuple<FIRST, SECOND> {

   /** The first field of the tuple. */
   public final FIRST first;
   
   /** The second field of the tuple. */
   public final SECOND second;

   /**
    * Creates a new Tuple.
    * 
    * @param one
    *           The first field.
    * @param two
    *           The second field.
    */
   public Tuple(FIRST one, SECOND two) {
      // The fields are final, but the referenced objects are stored as given, so mutable values
      // can still change. No equals or hashCode is defined, so two tuples compare by identity.
      first = one;
      second = two;
   }
}
