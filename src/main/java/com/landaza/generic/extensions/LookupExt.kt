package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * Readies the lookup for the device's network: dnsjava reads the device's dns config from the context.
 * The resolver already set on the lookup is kept.
 */
fun Lookup.prepare(context: Context) {
    AndroidResolverConfigProvider.setContext(context)
    ResolverConfig.refresh()
    setSearchPath(ResolverConfig.getCurrentConfig().searchPath())
}
