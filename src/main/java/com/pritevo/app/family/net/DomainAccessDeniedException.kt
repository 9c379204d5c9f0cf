package com.pritevo.app.family.net

/** 도메인 접근이 거부되었을 때 발생하는 예외. */
class DomainAccessDeniedException(val domain: String) :
    Exception("Domain access denied: $domain")
