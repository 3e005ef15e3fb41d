/*
 * Stand-in for the ad SDK's ad request (com.google.ads.AdRequest), which no package registry
 * serves. It carries nothing: the stand-in AdView shows a placeholder for any request.
 */
package com.google.ads;

public class AdRequest {
}
