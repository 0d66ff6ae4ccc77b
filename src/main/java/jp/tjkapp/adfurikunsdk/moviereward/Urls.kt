/*
 * Holds the privacy policy address that the ad screen's privacy icon opens.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object Urls {
    const val BASIC_ADFURIKUN_POLICY_URL = "https://adfurikun.jp/adfurikun/privacy/"
}
