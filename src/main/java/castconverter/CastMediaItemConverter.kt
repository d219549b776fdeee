package castconverter

import com.google.android.exoplayer2.ext.cast.MediaItemConverter

/** Turns the player's media items into what the Cast player sends to the receiver. */
class CastMediaItemConverter : MediaItemConverter
