/*
 * Plays a video from a URL inside a TextureView using MediaPlayer, reporting each stage to a
 * NativeVideoViewListener. The constructor inflates the layout and builds the player with its
 * prepared, completion and error handlers. Playback begins only once the TextureView's surface
 * exists: the player is then reset, given the URL and a Surface, and prepared asynchronously.
 * Preparation fits the video to the view, applies the mute flag, starts playback and starts a
 * progress poll that reposts itself every second while playing. Destroying the surface releases
 * the player and Surface, and a later surface rebuilds the player the same way; destroy() releases
 * the player and drops the listener.
 */
package com.zenvero.advista.mob.ad.self;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvero.advista.R;
import com.zenvero.advista.log.LogUtils;

/**
 * 基于 TextureView 和 MediaPlayer 的视频播放视图
 */
public class NMPlayerView extends ConstraintLayout {
    public static int instanceCounter = 0;

    /**
     * Null after the surface is destroyed and after destroy(); the start, pause, resume, stop and
     * mute methods check for null first.
     */
    public MediaPlayer mediaPlayer;
    public TextureView textureView;
    public final String videoUrl;
    /**
     * Defaults to true, so playback starts silent; the prepared handler applies it to whichever
     * player gets prepared.
     */
    public boolean muted = true;
    public NativeVideoViewListener videoListener;
    /**
     * Set by the completion handler; resumeVideo will not restart while it is true, and startVideo
     * clears it.
     */
    public boolean completed = false;  // 播放完成标志
    /**
     * Set from getDuration() in the prepared handler; 0 until then.
     */
    public long duration;
    public long currentPosition;
    /**
     * At most one instance is pending at a time, because each start path removes the old task
     * before posting a new one.
     */
    public Runnable progressTask;
    public Surface videoSurface;  // released when its texture is destroyed
    /**
     * Last computed percentage; for example, a position of 15000 ms in 60000 ms gives 25.
     */
    public int progress;

    public NMPlayerView(@NonNull Context context, String videoUrl) {
        super(context);

        this.videoUrl = videoUrl;
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.advista_nm_player_view, this, true);
            textureView = findViewById(R.id.advista_video_view);

            // 初始化 MediaPlayer（只初始化一次）
            if (mediaPlayer == null) {
                // In the constructor the field is still null, so this block runs once per view.
                mediaPlayer = new MediaPlayer();
                // Runs after prepareAsync in onSurfaceTextureAvailable finishes; playback starts
                // here without any call to startVideo.
                mediaPlayer.setOnPreparedListener(mp -> {
                    if (videoListener != null) {
                        videoListener.onVideoReady();
                    }
                    mediaPlayer = mp;
                    completed = false;  // 重置完成标志
                    duration = mp.getDuration();
                    // Done here because the video's width and height are only known once it is
                    // prepared.
                    fitVideoToView(NMPlayerView.this);
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                    }
                    mediaPlayer.start();
                    if (videoListener != null) {
                        videoListener.onVideoStart();
                    }
                    if (progressTask != null) removeCallbacks(progressTask);
                    progressTask = new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer == null) return;
                            try {
                                currentPosition = mediaPlayer.getCurrentPosition();
                                // If duration is 0, 0 / 0 is NaN, which casts to 0, while a later
                                // position gives Infinity, which casts to Integer.MAX_VALUE.
                                progress = (int) ((float) currentPosition / duration * 100);
                                if (videoListener != null) {
                                    videoListener.onVideoProgress(progress);
                                }
                                // Stops reposting once playback pauses, stops or completes, so one
                                // last progress report is sent.
                                if (mediaPlayer.isPlaying()) {
                                    postDelayed(this, 1000);
                                }
                            } catch (Exception e) {
                                LogUtils.error("NMPlayerView", e);
                            }
                        }
                    };
                    // The first progress report comes one second after playback starts.
                    postDelayed(progressTask, 1000);
                });

                // The listener is notified before completed is set, so it still reads completed as
                // false.
                mediaPlayer.setOnCompletionListener(mp -> {
                    if (videoListener != null) {
                        videoListener.onVideoCompleted();
                    }
                    // 更新完成状态
                    mediaPlayer = mp;
                    completed = true;
                    // After this, resumeVideo ignores the player because completed is true, and
                    // only startVideo plays it again.
                    mediaPlayer.pause();
                });

                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                if (videoListener != null) {
                        videoListener.onVideoError(what);
                    }
                    // Returning true keeps MediaPlayer from also calling the completion listener,
                    // whose pause() would throw in the error state.
                    return true;
                });
            }

            // TextureView 监听，负责绑定播放
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        // The player is null again after onSurfaceTextureDestroyed released it; it
                        // is rebuilt here with the same three handlers as in the constructor.
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setOnPreparedListener(mp -> {
                                if (videoListener != null) {
                                    videoListener.onVideoReady();
                                }
                                mediaPlayer = mp;
                                completed = false;  // 重置完成标志
                                duration = mp.getDuration();
                                fitVideoToView(NMPlayerView.this);
                                if (mediaPlayer != null) {
                                    mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                                }
                                mediaPlayer.start();
                                if (videoListener != null) {
                                    videoListener.onVideoStart();
                                }
                                if (progressTask != null) removeCallbacks(progressTask);
                                progressTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mediaPlayer == null) return;
                                        try {
                                            currentPosition = mediaPlayer.getCurrentPosition();
                                            progress = (int) ((float) currentPosition / duration * 100);
                                            if (videoListener != null) {
                                                videoListener.onVideoProgress(progress);
                                            }
                                            if (mediaPlayer.isPlaying()) {
                                                postDelayed(this, 1000);
                                            }
                                        } catch (Exception e) {
                                            LogUtils.error("NMPlayerView", e);
                                        }
                                    }
                                };
                                postDelayed(progressTask, 1000);
                            });

                            mediaPlayer.setOnCompletionListener(mp -> {
                                if (videoListener != null) {
                                    videoListener.onVideoCompleted();
                                }
                                mediaPlayer = mp;
                                completed = true;
                                mediaPlayer.pause();
                            });

                            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                                if (videoListener != null) {
                                    videoListener.onVideoError(what);
                                }
                                return true;
                            });
                        }

                        if (mediaPlayer == null) return;

                        // reset() returns the player to the idle state that MediaPlayer requires
                        // before setDataSource, whether the player is new or has played before.
                        mediaPlayer.reset();
                        completed = false;  // 重置完成标志
                        mediaPlayer.setDataSource(videoUrl);
                        // Kept in videoSurface so it can be released together with the texture.
                        videoSurface = new Surface(surface);
                        mediaPlayer.setSurface(videoSurface);
                        // Returns at once; the prepared or error handler reports the result later.
                        mediaPlayer.prepareAsync();
                        if (videoListener != null) {
                            videoListener.onVideoLoading();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (videoListener != null) {
                            // -1 means setting the source or preparing threw here.
                            videoListener.onVideoError(-1);
                        }
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // 释放 MediaPlayer
                    if (mediaPlayer != null) {
                        // Released rather than stopped; the next onSurfaceTextureAvailable builds
                        // a new player and prepares the URL again from the start.
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    if (videoSurface != null) {
                        videoSurface.release();
                        videoSurface = null;
                    }
                    // True lets the TextureView release the surface texture itself.
                    return true;
                }
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } catch (Exception ex) {
            LogUtils.error("NMPlayerView", ex);
        }
    }

    // 调整视频比例以适应 TextureView
    public static void fitVideoToView(NMPlayerView videoView) {
        // TextureView stretches each frame to fill the view, so the first preScale undoes that
        // back to the video's own size. A uniform scale by the smaller ratio then fits the video
        // inside the view, and a translate centers it on the other axis.
        try {
            Matrix matrix = new Matrix();

            int viewWidth = videoView.textureView.getWidth();
            int viewHeight = videoView.textureView.getHeight();

            int videoWidth = videoView.mediaPlayer.getVideoWidth();
            int videoHeight = videoView.mediaPlayer.getVideoHeight();

            float widthScale = ((float) viewWidth) / videoWidth;
            float heightScale = (float) viewHeight / videoHeight;

            matrix.preScale((float) videoWidth / viewWidth, (float) videoHeight / viewHeight);

            // Example: a 1080x1920 view and a 1920x1080 video give widthScale 0.5625 and
            // heightScale about 1.78. The else branch scales by 0.5625 to 1080x607.5 and moves the
            // frame down (1920 - 607.5) / 2 = 656.25 px.
            if (widthScale >= heightScale) {
                matrix.preScale(heightScale, heightScale);
                matrix.postTranslate((viewWidth - videoWidth * heightScale) / 2F, 0);
            } else {
                matrix.preScale(widthScale, widthScale);
                matrix.postTranslate(0, (viewHeight - videoHeight * widthScale) / 2F);
            }

            videoView.textureView.setTransform(matrix);
            videoView.textureView.postInvalidate();
        } catch (Exception ex) {
            LogUtils.error("NMPlayerView", ex);
        }
    }

    // 设置监听回调
    public void setVideoViewListener(NativeVideoViewListener listener) {
        this.videoListener = listener;
    }

    // 获取视频总时长（毫秒）
    public long getVideoDuration() {
        return duration;
    }

    // 获取当前播放位置（毫秒）
    public long getVideoCurrentPosition() {
        // Without a player, the last cached position is returned.
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    /**
     * Unlike resumeVideo, this ignores and clears completed, and it reports onVideoStart rather
     * than onVideoResume; it does nothing while already playing or before a player exists.
     */
    public void startVideo() {
        try {
            if (mediaPlayer == null) return;
            if (!mediaPlayer.isPlaying()) {
                completed = false;  // 重置完成标志
                mediaPlayer.start();
                if (progressTask != null) removeCallbacks(progressTask);
                progressTask = new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer == null) return;
                        try {
                            currentPosition = mediaPlayer.getCurrentPosition();
                            progress = (int) ((float) currentPosition / duration * 100);
                            if (videoListener != null) {
                                videoListener.onVideoProgress(progress);
                            }
                            if (mediaPlayer.isPlaying()) {
                                postDelayed(this, 1000);
                            }
                        } catch (Exception e) {
                            LogUtils.error("NMPlayerView", e);
                        }
                    }
                };
                postDelayed(progressTask, 1000);
                if (videoListener != null) {
                    videoListener.onVideoStart();
                }
            }
        } catch (Exception e) {
            LogUtils.error("NMPlayerView", e);
            e.printStackTrace();
            if (videoListener != null) {
                // -1 marks an exception thrown here rather than a MediaPlayer error code.
                videoListener.onVideoError(-1);
            }
        }
    }

    public void pauseVideo() {
        // Only a playing player is paused and reported; the progress poll stops by itself at its
        // next tick.
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (videoListener != null) {
                videoListener.onVideoPause();
            }
        }
    }

    // 恢复视频播放
    public void resumeVideo() {
        if (mediaPlayer == null) return;
        // Does nothing after completion until startVideo clears completed.
        if (!mediaPlayer.isPlaying() && !completed) {
            mediaPlayer.start();
            if (progressTask != null) removeCallbacks(progressTask);
            progressTask = new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer == null) return;
                    try {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        progress = (int) ((float) currentPosition / duration * 100);
                        if (videoListener != null) {
                            videoListener.onVideoProgress(progress);
                        }
                        if (mediaPlayer.isPlaying()) {
                            postDelayed(this, 1000);
                        }
                    } catch (Exception e) {
                        LogUtils.error("NMPlayerView", e);
                    }
                }
            };
            postDelayed(progressTask, 1000);
            if (videoListener != null) {
                videoListener.onVideoResume();
            }
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void stopVideo() {
        if (mediaPlayer == null) return;
        // After stop(), MediaPlayer must be prepared again before it can start; in this class only
        // onSurfaceTextureAvailable prepares it.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            if (videoListener != null) {
                videoListener.onVideoStop();
            }
        }
    }

    // 彻底销毁
    public void destroy() {
        try {
            // Removed first so that no queued progress report fires after destroy.
            if (progressTask != null) {
                removeCallbacks(progressTask);
                progressTask = null;
            }
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // With the listener null, later handler calls report nothing.
            videoListener = null;
        } catch (Exception e) {
            LogUtils.error("NMPlayerView", e);
        }
    }

    // 设置静音
    public void setVideoMute(boolean mute) {
        // Stored so that a player prepared later picks it up in its prepared handler.
        this.muted = mute;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(mute ? 0 : 1, mute ? 0 : 1);
        }
    }

    // 获取当前播放进度（0~100，整数百分比）
    public int getVideoProgress() {
        return progress;
    }

    public void show(ViewGroup parentView) {
        // The view fills its parent; playback begins once the TextureView is attached and its
        // surface becomes available.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parentView.addView(this, layoutParams);
    }
}
