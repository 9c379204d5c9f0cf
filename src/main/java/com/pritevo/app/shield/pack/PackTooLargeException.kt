package com.pritevo.app.shield.pack

import java.io.IOException

/** 팩 파일이 너무 클 때. */
class PackTooLargeException : IOException("pack file too large")
