// Stand-in for androidx emoji2's default config: finds the device's emoji font provider.
package fonts

import android.content.Context
import android.content.Intent
import emojiloader.FontMetadataLoader
import emojiloader.MetadataLoader

class EmojiConfig(val metadataLoader: MetadataLoader)

object EmojiConfigFactory {
    fun create(context: Context): EmojiConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull()?.providerInfo ?: return null
        return EmojiConfig(FontMetadataLoader(provider.authority))
    }
}
