/*
 * Holds one chart line: its ChartEntry points plus a key and an optional value.
 */
package com.galmenia.cloudacademyapp.networking.response.v4

data class ChartLine(val series: List<ChartEntry> = emptyList(), val key: String = "", val value: String?)
