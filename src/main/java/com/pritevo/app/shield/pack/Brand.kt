/*
 * Holds a brand name and its domains, defaulting to only realDomain.
 */
package com.pritevo.app.shield.pack

class Brand(
    val name: String,
    val realDomain: String,
    val domains: List<String> = listOf(realDomain),
)
