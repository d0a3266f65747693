package com.pelvelin.bird.feature.pay

/**
 * The pay answer, read from PayTask's result map.
 */
class PayResult(rawResult: Map<String, String>) {
    /**
     * Null when the map has no resultStatus key.
     */
    val resultStatus: String? = rawResult["resultStatus"]
}
