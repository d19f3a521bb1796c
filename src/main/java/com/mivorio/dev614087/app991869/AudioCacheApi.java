package com.mivorio.dev614087.app991869;

/** What the screens hold of a bound AudioCacheService; nothing is called through it. */
public interface AudioCacheApi {
}
