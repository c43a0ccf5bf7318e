package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evlevan.crossdj.BlinkingCentral;

/**
 * Sampler pad: a CrossButton in pad mode that draws its sample name over its SamplerPadDrawable
 * background (set by GridPadLayout). It keeps the pad's sample state and hands the playing, loop
 * and blink states to that drawable.
 */
public class PadButton extends CrossButton {
    private boolean isEmpty = true;
    private boolean isPlaying = false;
    private volatile boolean isLooping = false;

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isPad = true;
    }

    public void setText(String text) {
        setTextToDisplay(text);
    }

    public String getText() {
        return getTextToDisplay();
    }

    /**
     * An empty pad has no sample: it takes drops and records instead of playing.
     */
    public void setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * UI thread only. The drawable does not redraw by itself, hence the invalidate.
     */
    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        final Drawable background = getBackground();
        if (background instanceof SamplerPadDrawable) {
            ((SamplerPadDrawable) background).setPlayingState(isPlaying);
        }
        invalidate();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * May be called from the engine's thread, so the redraw is posted.
     */
    public void setLooping(boolean isLooping) {
        this.isLooping = isLooping;
        final Drawable background = getBackground();
        if (background instanceof SamplerPadDrawable) {
            ((SamplerPadDrawable) background).setShouldDrawActiveLoop(isLooping);
        }
        postInvalidate();
    }

    public boolean isLooping() {
        return isLooping;
    }

    /**
     * The pad drawable blinks its border; without one the button blinks its selected state.
     * Stopping ends the blink at once (finishTransition).
     */
    public void setBlink(boolean blink) {
        final Drawable background = getBackground();
        final BlinkingCentral.BlinkingClient client = background instanceof SamplerPadDrawable ? (SamplerPadDrawable) background : this;
        if (blink) {
            BlinkingCentral.blinkingCentral.registerClient(client);
        } else {
            BlinkingCentral.blinkingCentral.unRegisterClient(client);
        }
    }
}
