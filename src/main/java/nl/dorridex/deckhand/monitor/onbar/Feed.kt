package nl.dorridex.deckhand.monitor.onbar

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * One managed external-API cache.
 *
 * The first value is fetched synchronously, every later read is served from
 * memory, and once the value is older than [ttlMs] a SINGLE background refresh
 * swaps it in while reads keep returning the last good value. Failed
 * refreshes keep the previous value.
 */
class Feed(
    private val ttlMs: Long,
    private val compute: (BarConfig) -> JSONObject?,
) {
    @Volatile
    private var value: JSONObject? = null

    @Volatile
    private var at = 0L

    @Volatile
    private var key: String? = null

    private val refreshing = AtomicBoolean(false)

    fun get(cfg: BarConfig, cacheKey: String = cfg.raw): JSONObject {
        val cached = value
        if (cached != null && key == cacheKey) {
            if (System.currentTimeMillis() - at > ttlMs && refreshing.compareAndSet(false, true)) {
                pool.execute {
                    try {
                        refresh(cfg, cacheKey)
                    } finally {
                        refreshing.set(false)
                    }
                }
            }
            return cached
        }
        synchronized(this) {
            if (value == null || key != cacheKey) refresh(cfg, cacheKey)
        }
        return value?.takeIf { key == cacheKey } ?: JSONObject()
    }

    private fun refresh(cfg: BarConfig, cacheKey: String) {
        val computed = try {
            compute(cfg)
        } catch (e: Exception) {
            Log.w(TAG, "feed failed", e)
            null
        }
        // Null = "no data, keep the good cache"; the failure path does NOT
        // bump `at`.
        if (computed != null) {
            value = computed
            at = System.currentTimeMillis()
            key = cacheKey
        }
    }
}
