package com.evnezo.network

// Settings-screen callbacks that each pass a copy of the compute settings
// with one field changed to the given function.
private fun setNetworkModeWifiOnly(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(networkMode = NetworkMode.WIFI_ONLY))
}

private fun setNetworkModeMobileData(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(networkMode = NetworkMode.MOBILE_DATA_ALLOWED))
}

private fun setNetworkModeAnyNetwork(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(networkMode = NetworkMode.ANY_NETWORK))
}

private fun setLoadLevelLow(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.LOW))
}

private fun setLoadLevelMedium(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.MEDIUM))
}

private fun setLoadLevelHigh(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.HIGH))
}

private fun setLoadLevelCustom(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.CUSTOM))
}

private fun setParallelCount(function: (ComputeSettings) -> Unit, settings: ComputeSettings, value: Float) {
    // The slider value is truncated toward zero and then raised to at least one. For example, 0.6
    // becomes 1 and 3.9 becomes 3, so a count of zero is never passed on.
    function(settings.copy(parallelTaskCount = value.toInt().coerceAtLeast(1)))
}

private fun setRetryLimit(function: (ComputeSettings) -> Unit, settings: ComputeSettings, value: Float) {
    // No lower bound is applied here. The value is only truncated, so 2.8 gives 2 and 0.9 gives 0.
    // NaN converts to 0, and values outside the Int range saturate at its limits.
    function(settings.copy(retryLimitPerStage = value.toInt()))
}

private fun setBatchSize(function: (ComputeSettings) -> Unit, settings: ComputeSettings, value: Float) {
    // Truncated like the retry limit, so 31.5 gives 31.
    function(settings.copy(adaptiveBatchSize = value.toInt()))
}

private fun setIntervalSeconds(function: (ComputeSettings) -> Unit, settings: ComputeSettings, value: Float) {
    // Truncated like the retry limit, so a slider at 59.9 stores 59 seconds.
    function(settings.copy(checkpointIntervalSeconds = value.toInt()))
}

private fun setFlagThree(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(deepLearningFallbackEnabled = enabled))
}

private fun setFlagSeven(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(rustAcceleratorRequested = enabled))
}

private fun setFlagTen(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(includeOcrStage = enabled))
}

private fun setFlagEleven(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(includeCleaningStage = enabled))
}

private fun setFlagTwelve(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(includeAsrStage = enabled))
}

private fun setFlagThirteen(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(includeSummaryStage = enabled))
}

private fun setFlagFourteen(function: (ComputeSettings) -> Unit, settings: ComputeSettings, enabled: Boolean) {
    function(settings.copy(requireStrongEncryption = enabled))
}

private fun setLanguageAuto(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(appLanguage = AppLanguage.AUTO))
}

private fun setLanguageEnglish(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(appLanguage = AppLanguage.ENGLISH))
}

private fun setLanguageRussian(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(appLanguage = AppLanguage.RUSSIAN))
}
