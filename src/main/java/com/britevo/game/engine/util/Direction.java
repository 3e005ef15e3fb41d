package com.britevo.game.engine.util;

/**
 * The four cardinal directions...
 * 
 */
public enum Direction {
   
   /** The LEFT Direction. */
   LEFT, 
   
   /** The RIGHT Direction. */
   RIGHT, 
   
   /** The UP Direction. */
   UP, 
   
   /** The DOWN Direction. */
   DOWN;

   /**
    * All of the Direction enum values.
    */
   public static Direction[] values = Direction.values();
   
   /**
    * Gets the Opposite Direction from this Direction.
    * 
    * @return The Opposite Direction from this Direction.
    */
   public Direction getOppositeDirection() {
      
      // Every branch assigns or throws, as Java's definite assignment rule requires. The default
      // branch throws rather than returning null.
      Direction retVal;
      
      // Each value maps to its pair, so applying this twice returns the starting direction.
      switch (this) {
         case LEFT:
            retVal = Direction.RIGHT;
            break;
         case RIGHT:
            retVal = Direction.LEFT;
            break;
         case UP:
            retVal = Direction.DOWN;
            break;
         case DOWN:
            retVal = Direction.UP;
            break;
         default:
            throw new IllegalStateException("Invalid Direction: " + this);
      }
      return retVal;
   }
}
