/*
 * Room row holding the local host's identity, language, region, timezone and form of address.
 */
package com.pritevo.app.host

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id defaults to "local_host", the key HostIdentityDao reads.
 */
@Entity(tableName = "host_identity")
data class HostIdentity(
    @PrimaryKey val id: String = "local_host",
    val preferredName: String,
    val officialName: String? = null,
    val pronouns: String? = null,
    val birthDate: String? = null,
    val primaryLanguage: String,
    val secondaryLanguage: String? = null,
    val region: String,
    val timezone: String,
    val addressForm: String
)
