@file:JvmName("SettingsActivityKt")

package com.evlarix.v05

// определим коды возврата
const val arcRecreate = "Activity_Result_Command_recreate"
/**
 * Used as result intent extra keys, each carrying true.
 */
const val arcResort = "Activity_Result_Command_resort"
