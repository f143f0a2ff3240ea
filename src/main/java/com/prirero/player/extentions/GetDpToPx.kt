package com.prirero.player.extentions

/**
 * The function form of [dpToPx], kept in a file of its own: both compile to getDpToPx(int).
 */
fun getDpToPx(dp: Int): Int = dp.dpToPx
