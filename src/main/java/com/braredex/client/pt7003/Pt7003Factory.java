/*
 * Loads the implementation by class name at runtime; any load, cast or construction failure is
 * rethrown unchecked.
 */
package com.braredex.client.pt7003;

public class Pt7003Factory {

   public static Pt7003Interface getInterface() {
      try {
         return (Pt7003Interface) Class.forName("com.braredex.client.pt7003.Pt7003Impl").newInstance();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

}
