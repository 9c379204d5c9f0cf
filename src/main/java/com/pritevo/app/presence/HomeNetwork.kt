package com.pritevo.app.presence

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.security.MessageDigest

// Sin ubicación NI permiso de datos del teléfono: la identidad de la red la da el router
// (IP de puerta de enlace + DNS leídos del LinkProperties de la conexión elegida).
object HomeNetwork {

    /** Huella (16 hex de SHA-256) de la identidad de la red Wi-Fi activa, o null si no hay
     *  red identificable (datos móviles, avión, o no leíble). */
    fun fingerprint(context: Context): String? {
        val raw = rawIdentity(context) ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // Keeps the first 8 digest bytes, each as two hex digits: 16 characters.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * ¿Está la red activa identificada como la casa?
     *  - true: conectado a la red casa (huella igual a la confirmada).
     *  - false: conectado a OTRA red Wi-Fi, o Wi-Fi encendido sin ninguna identificación.
     *  - null: no se puede decidir (Wi-Fi apagado).
     */
    fun onHomeNetwork(seen: String?, home: String, wifiEnabled: Boolean): Boolean? = when {
        seen != null -> seen == home
        // Wi-Fi on but unidentifiable counts as away, not unknown.
        wifiEnabled -> false
        else -> null
    }

    /** Estado del interruptor de la antena Wi-Fi. Sin el servicio del sistema, o si la
     *  lectura falla, se asume encendido. */
    fun wifiEnabled(context: Context): Boolean = try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.isWifiEnabled ?: true
    } catch (e: Throwable) {
        // Defaulting to on makes an unreadable state answer false rather than null.
        true
    }

    internal fun rawIdentity(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val active = physicalWifi(cm) ?: return null
        val lp = cm.getLinkProperties(active) ?: return null
        // La puerta de enlace de la ruta por defecto identifica el router.
        val gateway = lp.routes.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress
        // Complementarios: los servidores DNS, ordenados.
        val dns = lp.dnsServers.mapNotNull { it.hostAddress }.sorted()
        // One of the two is enough; a missing gateway becomes "-", giving e.g. "gw=-|dns=<a>,<b>".
        if (gateway == null && dns.isEmpty()) return null
        return "gw=${gateway ?: "-"}|dns=${dns.joinToString(",")}"
    }

    /** La red Wi-Fi física: la activa salvo que no sea Wi-Fi o sea una VPN; en ese caso,
     *  la primera otra red Wi-Fi que no sea VPN. La decisión está en pickPhysicalWifi,
     *  pura para poder probarla sin Android. */
    internal fun physicalWifi(cm: ConnectivityManager): Network? {
        val active = cm.activeNetwork
        // If the network list can't be read, only the active network is considered.
        val known = runCatching { cm.allNetworks.toList() }.getOrDefault(emptyList())
        // The active network goes first so it wins when it qualifies, and it appears only once.
        val candidates = (listOfNotNull(active) + known.filter { it != active })
        val ids = candidates.map { net ->
            val caps = cm.getNetworkCapabilities(net)
            // Missing capabilities mark a network as neither Wi-Fi nor VPN, so it is skipped.
            NetworkKind(
                wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
                vpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
            )
        }
        // Candidates and ids share the same order, so the index maps straight back.
        return pickPhysicalWifi(ids)?.let { candidates[it] }
    }

    /** Regla pura de la elección: el índice del primer Wi-Fi que no sea túnel VPN, o null. */
    fun pickPhysicalWifi(networks: List<NetworkKind>): Int? =
        networks.indexOfFirst { it.wifi && !it.vpn }.takeIf { it >= 0 }

    data class NetworkKind(val wifi: Boolean, val vpn: Boolean)
}
