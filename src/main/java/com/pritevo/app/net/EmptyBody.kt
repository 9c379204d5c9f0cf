package com.pritevo.app.net

import kotlinx.serialization.Serializable

// 필드가 없는 요청 body.
@Serializable
class EmptyBody
