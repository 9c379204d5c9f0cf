package com.pritevo.app.family.net

/** 이 도메인의 보기 권한이 있는가. myGrants==null(전권)이거나 포함되면 true. */
fun HostDto.grants(domain: String): Boolean = myGrants == null || domain in myGrants
