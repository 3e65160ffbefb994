/*
 * Plays one audio asset, named by name, through a MediaPlayer that is rebuilt on each play call
 * and prepared asynchronously. Playback starts in onPrepared, and state changes are reported to an
 * optional MediaPlayerListener. Callers use resume, pause and stop afterwards, and resume and
 * pause act only while a player exists.
 */
package com.renlalio.location.media

import android.app.Application
import android.media.MediaPlayer

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

class MediaPlayerWrapper(
    val name: String
) : MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private var isReady = false

    interface MediaPlayerListener {
        fun onStop(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onPause(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onResume(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onError(mediaPlayerWrapper: MediaPlayerWrapper?) {}
        fun onCompletion(mediaPlayerWrapper: MediaPlayerWrapper) {}
    }

    private val context: Application by lazy { BaseConstant.context }
    private var mediaPlayer: MediaPlayer? = null
    var mediaPlayerListener: MediaPlayerListener? = null
    private var currentVolume = 1f
    var volume: Float
        get() =  currentVolume
        set(value) {
            // Out-of-range values are ignored, so 1.5 leaves the volume unchanged; a valid value
            // is stored even when no player exists.
            if (value !in 0f..1f) return
            currentVolume = value
            mediaPlayer?.setVolume(value, value)
        }

    fun play(isLooping: Boolean = true) {
        isReady = false
        // Releases any previous player first, which also fires the listener's onStop before every
        // new playback.
        stop()
        mediaPlayer = MediaPlayer()
        // openFd needs the asset stored uncompressed in the package, otherwise it throws.
        val afd = context.assets.openFd(name)
        mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        mediaPlayer?.isLooping = isLooping
        mediaPlayer?.setOnErrorListener(this)
        mediaPlayer?.setOnCompletionListener(this)
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener(this)
        iLog("开始准备",name)
    }

    /**
     * 没有播放就播放，否则不变
     *
     * @return true 这次才播放，false 本来就在播放或没有播放器
     */
    fun resume(): Boolean {
        // isPlay() is null when there is no player, so the comparison is false and nothing starts,
        // as after stop().
        return if (isPlay() == false) {
            mediaPlayer?.start()
            mediaPlayerListener?.onResume(this)
            true
        } else false
    }

    fun pause() {
        if (isPlay() == true) {
            mediaPlayer?.pause()
            mediaPlayerListener?.onPause(this)
        }
    }

    fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayerListener?.onStop(this)
    }

    fun isPlay() = mediaPlayer?.isPlaying
    override fun onPrepared(mp: MediaPlayer?) {
        isReady = true
        mp?.start()
        iLog("准备好了",name)
        mediaPlayerListener?.onResume(this)
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        eLog("what:$what,extra:$extra","播放失败，$name")

        mp?.reset()
        // Returning false lets MediaPlayer go on to call onCompletion after the reset.
        return false
    }

    override fun onCompletion(mp: MediaPlayer?) {
        iLog("播放完了",name)
    }


}
