package com.weldenor.common.dbmigration.dialect

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Private to this file, so only code in this file can log through it.
 */
private val logger = KotlinLogging.logger {}
