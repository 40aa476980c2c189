// Stand-in for the native WebRTC engine (org.webrtc; its served Android build is native code
// that cannot load in the JVM under Robolectric). A SurfaceView that takes video frames: it counts them, reports the first one and size
// changes to its RendererEvents, and sizes itself to the frame's aspect ratio.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private EglBase.Context sharedContext;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long framesRendered;
    private int surfaceWidth;
    private int surfaceHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (this.sharedContext != null) {
            throw new IllegalStateException("Already initialized");
        }
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
        frameWidth = frameHeight = frameRotation = 0;
        framesRendered = 0;
    }

    public synchronized void release() {
        sharedContext = null;
        rendererEvents = null;
    }

    /**
     * The flag is only stored in this stub and never applied, whereas WebRTC mirrors the frames it
     * draws.
     */
    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Frames are only counted and measured here, and nothing is drawn, unlike WebRTC, whose
     * renderer draws each frame onto the surface.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (sharedContext == null) return;
            framesRendered++;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                    || frame.getRotation() != frameRotation;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
            events = rendererEvents;
        }
        if (events != null) {
            if (first) events.onFirstFrameRendered();
            if (resized) events.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
        if (resized) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * Only SCALE_ASPECT_FIT shrinks the size in this stub, even under an exact measure spec,
     * whereas WebRTC's layout keeps an exact spec and also shrinks for SCALE_ASPECT_BALANCED.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        synchronized (this) {
            if (frameWidth > 0 && frameHeight > 0 && scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT
                    && width > 0 && height > 0) {
                float frameAspect = frameWidth / (float) frameHeight;
                if (width / (float) height > frameAspect) {
                    width = Math.round(height * frameAspect);
                } else {
                    height = Math.round(width / frameAspect);
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        surfaceWidth = surfaceHeight = 0;
    }
}
