/*
 * Plays an HLS stream in a PlayerView, with a fullscreen toggle and a loading spinner. onCreate
 * fixes the playlist Uri from the arguments. Each onStart builds a fresh player, prepares it with
 * an HLS source for that Uri, seeks to the saved window and position, and attaches it to the view.
 * releasePlayer copies the position, window and play state into fields before releasing, so the
 * next onStart resumes where playback stopped; it runs from onPause on API 23 and lower and from
 * onStop above that.
 */
package cz.jalmevel.cityguide.fragment

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext

class VideoFragment : BaseFragment() {

    private var player: SimpleExoPlayer? = null

    /**
     * Written by releasePlayer from the player's current position before the player is released,
     * and sought to with currentWindow by the next onStart.
     */
    private var playbackPosition: Long = 0

    /**
     * Window index saved by releasePlayer and passed to seekTo with playbackPosition in onStart;
     * it is 0 for a fresh fragment.
     */
    private var currentWindow = 0

    /**
     * Starts true, so a new fragment plays as soon as the player is ready; afterwards it mirrors
     * the player's state at release, so a paused video stays paused after the fragment comes back.
     */
    private var playWhenReady = true

    private lateinit var playlistUrl: Uri

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.hideToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to a fixed sample playlist when no BUNDLE_PLAYLIST_URL argument is set, so
        // playlistUrl is always initialised before onStart reads it.
        playlistUrl = Uri.parse(
            arguments?.getString(BUNDLE_PLAYLIST_URL)
                ?: "http://playertest.longtailvideo.com/adaptive/bipbop/bipbop.m3u8"
        )
    }

    override fun onStart() {
        super.onStart()
        val ctx = context ?: appContext
        val videoView = requireView().findViewById<PlayerView>(R.id.video_view)
        // A new player is built on every start because releasePlayer has released and nulled the
        // previous one; requireView throws unless onCreateView has already produced the view.
        player = SimpleExoPlayer.Builder(ctx).build()
        val dataSourceFactory = DefaultDataSourceFactory(
            ctx, Util.getUserAgent(ctx, "cityguide")
        )
        val mediaSource =
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(playlistUrl)
        player?.apply {
            prepare(mediaSource)
            // Restores the window and position saved by releasePlayer; both are 0 on the first
            // start, so playback begins at the start of the first window.
            seekTo(currentWindow, playbackPosition)
            playWhenReady = this@VideoFragment.playWhenReady
            addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Only buffering and ready change the spinner; idle and ended leave it as it
                    // was.
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                                View.VISIBLE
                        }
                        Player.STATE_READY -> {
                            requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                                View.GONE
                        }
                    }
                }
            })
        }
        initFullscreen(videoView)
        videoView.player = player
    }

    private fun initFullscreen(playerView: PlayerView) {
        // Kept as a local captured by the click listener, so it goes back to false whenever
        // onStart calls this method again.
        var fullscreen = false
        val fullscreenIcon = playerView.findViewById<ImageView>(R.id.exo_fullscreen_icon)
        if (activity != null) {
            // The cast to MainActivity is unchecked, so this method requires the host to be
            // MainActivity.
            val mainActivity: MainActivity = activity as MainActivity
            fullscreenIcon.setOnClickListener {
                if (fullscreen) {
                    fullscreenIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            mainActivity,
                            R.drawable.ic_baseline_fullscreen
                        )
                    )
                    // Clearing all flags brings back the status and navigation bars that were
                    // hidden on entering fullscreen.
                    mainActivity.window.decorView.systemUiVisibility = 0
                    if (mainActivity.supportActionBar != null) {
                        mainActivity.supportActionBar?.show()
                    }
                    mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    val params = playerView.layoutParams as RelativeLayout.LayoutParams
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    // Restores a fixed height of 200 dp converted to pixels: density 2.0 gives 400
                    // px and density 3.0 gives 600 px. The cast above requires the player's parent
                    // to be a RelativeLayout.
                    params.height =
                        (200 * mainActivity.applicationContext.resources.displayMetrics.density).toInt()
                    playerView.layoutParams = params
                    fullscreen = false
                } else {
                    fullscreenIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                            mainActivity,
                            R.drawable.ic_baseline_fullscreen_exit
                        )
                    )
                    // Sticky immersive mode hides the status and navigation bars; a swipe shows
                    // them briefly, and they hide again afterwards.
                    mainActivity.window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    if (mainActivity.supportActionBar != null) {
                        mainActivity.supportActionBar?.hide()
                    }
                    mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    val params = playerView.layoutParams as RelativeLayout.LayoutParams
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    playerView.layoutParams = params
                    fullscreen = true
                }
            }
        }
    }

    /**
     * Does nothing when no player exists, so a repeated call cannot release twice. The position,
     * window and play state written here are what the next onStart restores.
     */
    private fun releasePlayer() {
        player?.let {
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            playWhenReady = it.playWhenReady
            it.release()
            player = null
        }
    }

    override fun onPause() {
        super.onPause()
        // On API 23 and lower the player is released here; on newer versions it is released in
        // onStop instead.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    /**
     * When the page becomes visible, the orientation may follow the sensor in any direction and
     * MainActivity is asked to hide the system UI; becoming invisible changes nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            (activity as? MainActivity)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            (activity as? MainActivity)?.hideSystemUI()
        }
    }

    companion object {
        /**
         * Stores the playlist string under BUNDLE_PLAYLIST_URL, where onCreate reads it; because
         * it is in the arguments bundle, it is still there when the fragment is recreated.
         */
        fun newInstance(playlistUrl: String): VideoFragment {
            return VideoFragment().apply {
                this.arguments = bundleOf(
                    BUNDLE_PLAYLIST_URL to playlistUrl
                )
            }
        }

        const val BUNDLE_PLAYLIST_URL = "BUNDLE_PLAYLIST_URL"
    }
}
