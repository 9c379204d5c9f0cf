package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** 빈 body 타입. */
@Serializable
class EmptyBody
