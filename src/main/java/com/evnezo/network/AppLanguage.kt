/*
 * Three language options: AUTO, ENGLISH and RUSSIAN.
 */
package com.evnezo.network

enum class AppLanguage { AUTO, ENGLISH, RUSSIAN }
