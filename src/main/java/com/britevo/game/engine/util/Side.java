package com.britevo.game.engine.util;

/**
 * Edges of a rectangle, paired like Direction but named TOP and BOTTOM.
 */
public enum Side {

   /** The LEFT Side. */
   LEFT, 
   
   /** The RIGHT Side. */
   RIGHT, 
   
   /** The TOP Side. */
   TOP, 
   
   /** The BOTTOM Side. */
   BOTTOM;
   
   /**
    * Gets the Opposite Side from this Side.
    * 
    * @return The Opposite Side from this Side.
    */
   public Side getOppositeSide() {
      
      Side retVal;
      
      // Uses the same pairing as Direction, so applying it twice gives back the starting side. The
      // default branch only satisfies definite assignment.
      switch (this) {
         case LEFT:
            retVal = Side.RIGHT;
            break;
         case RIGHT:
            retVal = Side.LEFT;
            break;
         case TOP:
            retVal = Side.BOTTOM;
            break;
         case BOTTOM:
            retVal = Side.TOP;
            break;
         default:
            throw new IllegalStateException("Invalid Side: " + this);
      }
      return retVal;
   }
}
