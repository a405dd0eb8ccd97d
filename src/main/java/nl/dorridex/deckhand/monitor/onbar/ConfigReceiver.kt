package nl.dorridex.deckhand.monitor.onbar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import org.json.JSONObject

/** Receives settings pushed by Deckhand as base64-encoded JSON in the "config64" extra. */
class ConfigReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val raw = intent.getStringExtra("config64") ?: return
        val json = try {
            JSONObject(String(Base64.decode(raw, Base64.DEFAULT)))
        } catch (e: Exception) {
            Log.w(TAG, "Ignoring a config push that is not JSON")
            return
        }
        // A "mac" section carries Deckhand's address and key. Store it before anything else,
        // so it is kept even when the rest of the push is rejected.
        json.optJSONObject("mac")?.let {
            if (MacLink.save(context, it)) Log.i(TAG, "Deckhand's address and key pushed")
            else Log.w(TAG, "Ignoring an invalid mac section")
        }
        json.remove("mac") // the mac section is not stored with the settings
        if (json.optInt("v", 0) < 2) {
            Log.w(TAG, "Ignoring a config push without v2")
            return
        }
        if (BarConfig.save(context, json)) Log.i(TAG, "New settings pushed by Deckhand")
    }
}
