/*
 * Empty class with no members or behavior.
 */
package com.weldenor.common.dbmigration.meta

class Json
