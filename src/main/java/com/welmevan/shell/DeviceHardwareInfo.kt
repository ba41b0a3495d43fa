/*
 * Holds device hardware facts as read-only values compared by content.
 */
package com.welmevan.shell

data class DeviceHardwareInfo(
    val socModel: String,
    val hardware: String,
    val ramMb: Long,
    val cores: Int,
    val refreshHz: Float,
    val vulkanDriver: String
)
