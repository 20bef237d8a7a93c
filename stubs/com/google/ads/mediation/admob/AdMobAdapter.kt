// Stand-in for the ad SDK's AdMob adapter: the app names only its class, as the key of the
// request's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
