/*
 * Builds its view in code: a VideoView centered in a FrameLayout, with a MediaController anchored
 * to it. The URL travels in the arguments bundle set by getInstance, so it survives recreation.
 * Playback starts once the video is prepared, pauses with the fragment and stops when the view is
 * destroyed.
 */
package com.brivitra.patientengagement.core.ui

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.DialogFragment

/**
 * A dialog that plays the video at a URL in a [VideoView] with playback controls.
 */
class EmbeddedVideoFragment : DialogFragment() {
    companion object {
        private const val KEY_VIDEO_URL = "EmbeddedVideoFragment.KEY_VIDEO_URL"

        @JvmStatic
        fun getInstance(videoUrl: String?): EmbeddedVideoFragment = EmbeddedVideoFragment().apply {
            arguments = Bundle().apply { putString(KEY_VIDEO_URL, videoUrl) }
        }
    }

    private var videoView: VideoView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val video = VideoView(context)
        videoView = video
        video.setMediaController(MediaController(context).apply { setAnchorView(video) })
        // Without a URL there is nothing to play, so the dialog closes.
        val url = arguments?.getString(KEY_VIDEO_URL)
        if (url.isNullOrEmpty()) {
            dismissAllowingStateLoss()
        } else {
            video.setVideoURI(Uri.parse(url))
            // start waits for the prepared callback, because the video is not ready to play right
            // after setVideoURI.
            video.setOnPreparedListener { video.start() }
        }
        return FrameLayout(context).apply {
            addView(video, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        }
    }

    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    override fun onDestroyView() {
        // Stops playback and drops the reference, so the view is not held after its lifetime ends.
        videoView?.stopPlayback()
        videoView = null
        super.onDestroyView()
    }
}
