package com.britevo.game.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.britevo.game.engine.ui.SimplePromptDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Container class for miscellaneous utilities.
 * 
 */
public class Utils {
   
   /**
    * The Hosting Platform of the application.
    * 
    */
   public static enum Platform {
      
      /** 
       * The Google Play Application Store.
       */
      GOOGLE_PLAY,
      
      /**
       * The Amazon Application Store.
       */
      AMAZON_APP_STORE,
      
      /** 
       * The Barnes and Noble Nook Application Market Store.
       */
      BARNES_AND_NOBLE_NOOK_APPS
   }

   /**
    * Opens the application market for the supplied package/application name.  If applicationName is null, a search is made for
    * the publisher name (if non-null).
    * 
    * @param platform
    *           The platform hosting the application.
    * @param activity
    *           The activity instance.
    * @param applicationName
    *           The name of the application (the package name).
    * @param publisher
    *           The publisher... if applicationName is null and this value is non-null, a search is made for the application
    *           using the publisher name.
    * @return True if the market was launched.
    */
   public static boolean openLinkToMarket(Platform platform, Activity activity, String applicationName, String publisher) {

      // Stays true unless the final error branch runs. The result of a retry replaces it.
      boolean success = true;
      
      try {
         String uri = null;
         switch (platform) {
            case AMAZON_APP_STORE:
               // The link is built from applicationName even when it is null. A non-null publisher
               // only appends showAll.
               uri = "http://www.amazon.com/gp/mas/dl/android?p=" + applicationName;
               if (publisher != null) {
                  uri += "&showAll=1";
               }
               break;
            case BARNES_AND_NOBLE_NOOK_APPS:
               // This branch ignores both names and opens a details intent with a fixed product
               // code. It returns before the shared VIEW intent is built.
               Intent i = new Intent();
               i.setAction("com.bn.sdk.shop.details");
               i.putExtra("product_details_ean", "2940147137291");
               activity.startActivity(i);
               return success;
            default:  // Default is GOOGLE_PLAY...
               // A publisher search is used only when no package name is given.
               if (applicationName == null) {
                  uri = "market://search?q=pub:" + publisher;
               }
               else {
                  uri = "market://details?id=" + applicationName;
               }
               break;
         }

         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.setData(Uri.parse(uri));
         activity.startActivity(intent);
      } catch (Exception e) {
         
         // The first failure with both names retries once with applicationName null. That call
         // cannot take this branch again, so recursion stops after one level.
         if (applicationName != null && publisher != null) {

            success = openLinkToMarket(platform, activity, null, publisher);
         }
         else {
            // Reached when no retry is possible or the retry failed. The message embeds publisher,
            // which may read "null".
            SimplePromptDialog dlg = new SimplePromptDialog(activity, "Error Occurred",
                  "An error occurred opening the application market.\n\nSorry about that!\n\nPlease browse to the market manually and search for '"
                        + publisher + "'.");
            dlg.show();
            success = false;
         }
      }
      return success;
   }

   /**
    * Suspends the given activity.
    * 
    * @param activity
    *           The Context to suspend.
    */
   public static void suspendActivity(Activity activity) {

      // finish() only ends this activity. No state is saved here.
      activity.finish();
   }

   /**
    * Force closes the currently running process immediately.
    */
   public static void performProcessExit() {

      // Forcibly kill the process...
      android.os.Process.killProcess(android.os.Process.myPid());
   }
   
   /**
    * The caller owns the returned stream and must close it, for example with closeQuietly.
    */
   public static InputStream getAssetInputStream(Context context, String fileName) throws IOException{
	   return context.getAssets().open(fileName); 
   }

	/**
	 * Accepts null. Close errors are swallowed, so use it only where a failed close can be
	 * ignored.
	 */
	public static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {}
		}
	}
	
	public static void closeQuietly(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {}
		}
	}
}
