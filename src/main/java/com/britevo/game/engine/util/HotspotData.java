package com.britevo.game.engine.util;

/**
 * Container for area hot spot data.
 * 
 */
public class HotspotData {

   /**
    * The top left x coordinate of the hot spot... <b>INCLUSIVE</b>
    */
   public float x;

   /**
    * The top left y coordinate of the hot spot... <b>INCLUSIVE</b>
    */
   public float y;

   /**
    * The bottom right x coordinate of the hot spot... <b>EXCLUSIVE</b>
    */
   public float x2;

   /**
    * The bottom right y coordinate of the hot spot... <b>EXCLUSIVE</b>
    */
   public float y2;

   /**
    * The location/set of coordinates... (this is a READ-ONLY object)
    */
   public Object location;

   /**
    * Creates a new HotspotData object.
    * 
    * @param _x
    *           The top left x coordinate of the hot spot... <b>INCLUSIVE</b>
    * @param _y
    *           The top left y coordinate of the hot spot... <b>INCLUSIVE</b>
    * @param _x2
    *           The bottom right x coordinate of the hot spot... <b>EXCLUSIVE</b>
    * @param _y2
    *           The bottom right y coordinate of the hot spot... <b>EXCLUSIVE</b>
    * @param _location
    *           The location of the hot spot... (a READ-ONLY object)
    */
   public HotspotData(float _x, float _y, float _x2, float _y2, Object _location) {
      // Values are stored unchecked. With x2 <= x or y2 <= y the hot spot contains no point at
      // all.
      x = _x;
      y = _y;
      x2 = _x2;
      y2 = _y2;
      location = _location;
   }

   /**
    * Checks to see if the hot spot contains the supplied coordinates.
    * 
    * @param locationX
    *           The x coordinate.
    * @param locationY
    *           The y coordinate.
    * @return True if the hot spot contains the supplied coordinates.
    */
   public boolean isContained(float locationX, float locationY) {
      // The box is half-open: a point on x or y is inside, a point on x2 or y2 is not. With x=0
      // and x2=10, 0 is inside and 10 is outside, so two spots sharing an edge never both claim
      // it.
      return (locationX >= x && locationY >= y && locationX < x2 && locationY < y2);
   }

   /**
    * Gets a contained hotspot from the supplied list of hot spots.  If the locationX and locationY
    * are not contained in any of the hotspots, then null is returned.
    * 
    * @param hotspotList
    *           The hot spot list.
    * @param locationX
    *           The x coordinate.
    * @param locationY
    *           The y coordinate.
    * @return The contained hot spot or null if all of the hot spots don't contain the supplied coordinates.
    */
   public static HotspotData getContainedHotspot(HotspotData[] hotspotList, float locationX, float locationY) {
      // The first match in array order wins when spots overlap. An empty array returns null. A
      // null array or a null element throws NullPointerException.
      HotspotData retVal = null;
      for (int i = 0; i < hotspotList.length; i++) {
         retVal = hotspotList[i];
         if (locationX >= retVal.x && locationY >= retVal.y && locationX < retVal.x2 && locationY < retVal.y2) {
            break;
         }
         // Reset so that a miss on the last element returns null rather than that element.
         retVal = null;
      }
      return retVal;
   }
}
