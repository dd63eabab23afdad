package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

open class NetworkChecker() {
    /**
     * The codes are 1 for Wi-Fi and 0 for everything else, including no active network.
     */
    private var otherNetworkType = 0
    private val wifiNetworkType = 1

    // this method checks which network type is connected or not
    open fun getNetworkType(context: Context): Int {

        // it is used to get a ConnectivityManager instance
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // This is null when no network is active, which then yields the "other" code.
        val networkInfo: NetworkInfo? = manager.activeNetworkInfo

        if (null != networkInfo) {

            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {

                return wifiNetworkType

            }
        }

        return otherNetworkType
    }


    // this method is used to get a message for the connected network type
    open fun getNetworkStatusMessage(context: Context?): String? {

        var statusMessage: String? = null

        // A null context gives a null message.
        val networkType: Int? = context?.let { getNetworkType(it) }

        // check which of the two network types matches
        if (networkType != null) {

            when (networkType) {
                wifiNetworkType -> {
                    statusMessage = "Wifi is connected"
                }

                // This branch also covers having no connection at all, because getNetworkType
                // returns the same code then.
                otherNetworkType -> {
                    statusMessage = "WiFi is not Connected"
                }
            }
        }
        return (statusMessage)
    }

}
