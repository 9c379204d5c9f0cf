package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/*
 * 대시보드 등록 HTTP DTO.
 *   요청 body {email,password} → 응답 {totpSecret,pinDigits,pinStepSeconds}
 */

@Serializable
internal data class EnrollDashboardBody(val email: String, val password: String)
