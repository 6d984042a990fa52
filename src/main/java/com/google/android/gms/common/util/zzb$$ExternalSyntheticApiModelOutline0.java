/*
 * Static helpers that each build one Android media object or forward a single call, so callers
 * reach these platform APIs through plain static methods; the three void methods with no arguments
 * have empty bodies and do nothing.
 */
package com.google.android.gms.common.util;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.PlaybackParams;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

public final class zzb$$ExternalSyntheticApiModelOutline0 {
    public static void m$1() {
    }

    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    /**
     * The encrypted block count goes first and the skipped block count second, in the same order
     * as the pattern constructor.
     */
    public static MediaCodec.CryptoInfo.Pattern m(int encryptBlocks, int skipBlocks) {
        return new MediaCodec.CryptoInfo.Pattern(encryptBlocks, skipBlocks);
    }

    /**
     * Any IOException from the MediaMuxer constructor reaches the caller unchanged.
     */
    public static MediaMuxer m(FileDescriptor fileDescriptor, int format) throws IOException {
        return new MediaMuxer(fileDescriptor, format);
    }

    public static void m$2() {
    }

    public static PlaybackParams m_2() {
        return new PlaybackParams();
    }

    public static void m_3() {
    }

    /**
     * The list is handed to the time bar's setSystemGestureExclusionRects as given.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
