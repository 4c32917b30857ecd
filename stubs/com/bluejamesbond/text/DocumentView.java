// Small working stand-in for the unavailable com.bluejamesbond.text library, written for this
// app's callers, with only the members they call.
package com.bluejamesbond.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import com.bluejamesbond.text.hyphen.DefaultHyphenator;

import java.util.ArrayList;
import java.util.List;

/** Lays out plain text in lines, optionally justified and hyphenated, and fades it in. */
public class DocumentView extends View {

    public interface ITween {
        float get(float t, float b, float c, float d);
    }

    public interface ILayoutProgressListener {
        void onStart();

        void onCancelled();

        void onProgressUpdate(float progress);

        void onFinish();
    }

    /** Text settings; every change requests a new layout. */
    public class LayoutParams {
        private int textColor = Color.BLACK;
        private Typeface typeface = Typeface.DEFAULT;
        private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics());
        // Written out in full: the inherited View.TextAlignment annotation would shadow an import.
        private com.bluejamesbond.text.style.TextAlignment alignment =
                com.bluejamesbond.text.style.TextAlignment.LEFT;
        private float insetLeft, insetRight, insetTop, insetBottom;
        private float lineHeightMultiplier = 1f;
        private boolean reverse;
        private DefaultHyphenator hyphenator;
        private boolean hyphenated;

        public void setTextColor(int color) { textColor = color; changed(); }
        public void setTextTypeface(Typeface face) { typeface = face; changed(); }
        public void setTextAlignment(com.bluejamesbond.text.style.TextAlignment align) {
            alignment = align;
            changed();
        }
        public void setInsetPaddingLeft(float v) { insetLeft = v; changed(); }
        public void setInsetPaddingRight(float v) { insetRight = v; changed(); }
        public void setInsetPaddingTop(float v) { insetTop = v; changed(); }
        public void setInsetPaddingBottom(float v) { insetBottom = v; changed(); }
        public void setLineHeightMultiplier(float m) { lineHeightMultiplier = m; changed(); }
        public void setReverse(boolean r) { reverse = r; changed(); }
        public void setHyphenator(DefaultHyphenator h) { hyphenator = h; changed(); }
        public void setHyphenated(boolean h) { hyphenated = h; changed(); }

        public void setTextSize(int unit, float size) {
            textSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
            changed();
        }
    }

    private static final class Word {
        final String text;
        final float x, y;

        Word(String text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    private final LayoutParams params = new LayoutParams();
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final List<Word> words = new ArrayList<>();
    private String text = "";
    private ILayoutProgressListener progressListener;
    private boolean dirty = true;
    private int laidOutWidth = -1;
    private float laidOutHeight;

    private ITween fadeTween;
    private int fadeDuration;
    private int fadeStepDelay = 30;
    private int fadeElapsed;
    private final Runnable fadeStep = new Runnable() {
        @Override
        public void run() {
            fadeElapsed = Math.min(fadeElapsed + Math.max(1, fadeStepDelay), fadeDuration);
            if (fadeElapsed < fadeDuration) {
                postDelayed(this, fadeStepDelay);
            }
            invalidate();
        }
    };

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentView(Context context, int type) {
        super(context);
    }

    public LayoutParams getDocumentLayoutParams() {
        return params;
    }

    public void setOnLayoutProgressListener(ILayoutProgressListener listener) {
        progressListener = listener;
    }

    public void setProgressBar(final ProgressBar progressBar) {
        setOnLayoutProgressListener(new ILayoutProgressListener() {
            @Override
            public void onStart() {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressUpdate(float progress) {
                progressBar.setProgress((int) (progress * progressBar.getMax()));
            }

            @Override
            public void onFinish() {
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void setText(CharSequence value) {
        text = value == null ? "" : value.toString();
        changed();
    }

    public void setFadeInDuration(int ms) {
        fadeDuration = ms;
    }

    public void setFadeInAnimationStepDelay(int ms) {
        fadeStepDelay = ms;
    }

    public void setFadeInTween(ITween tween) {
        fadeTween = tween;
    }

    private void changed() {
        dirty = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (dirty || width != laidOutWidth) {
            layout(width);
        }
        int height = (int) Math.ceil(laidOutHeight);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private float lineHeight() {
        float spacing = paint.getFontSpacing();
        return (spacing > 0 ? spacing : params.textSize) * params.lineHeightMultiplier;
    }

    private void layout(int width) {
        dirty = false;
        laidOutWidth = width;
        words.clear();
        paint.setColor(params.textColor);
        paint.setTypeface(params.typeface);
        paint.setTextSize(params.textSize);
        if (progressListener != null) {
            progressListener.onStart();
        }
        float left = params.insetLeft;
        float avail = Math.max(1f, width - params.insetLeft - params.insetRight);
        float space = paint.measureText(" ");
        float lineHeight = lineHeight();
        float ascent = -paint.ascent();
        int total = Math.max(1, text.length());
        int consumed = 0;
        int lines = 0;
        boolean hyphenate = params.hyphenated && params.hyphenator != null;
        float lastProgress = 0f;

        for (String paragraph : text.split("\n", -1)) {
            List<String> queue = new ArrayList<>();
            for (String w : paragraph.trim().split("\\s+")) {
                if (!w.isEmpty()) {
                    queue.add(w);
                }
            }
            int index = 0;
            do {
                List<String> line = new ArrayList<>();
                float used = 0f;
                while (index < queue.size()) {
                    String w = queue.get(index);
                    float need = paint.measureText(w) + (line.isEmpty() ? 0 : space);
                    if (used + need <= avail || line.isEmpty() && !hyphenate) {
                        line.add(w);
                        used += need;
                        index++;
                        continue;
                    }
                    if (hyphenate) {
                        String[] parts = split(w, avail - used - (line.isEmpty() ? 0 : space));
                        if (parts != null) {
                            line.add(parts[0]);
                            used += paint.measureText(parts[0]) + (line.size() > 1 ? space : 0);
                            queue.set(index, parts[1]);
                        } else if (line.isEmpty()) {
                            line.add(w);
                            index++;
                        }
                    }
                    break;
                }
                boolean lastOfParagraph = index >= queue.size();
                float y = params.insetTop + lines * lineHeight + ascent;
                float gap = space;
                boolean justify =
                        params.alignment == com.bluejamesbond.text.style.TextAlignment.JUSTIFIED;
                if (justify && !lastOfParagraph && line.size() > 1) {
                    gap = space + (avail - used) / (line.size() - 1);
                }
                float x = left;
                for (String w : line) {
                    words.add(new Word(w, x, y));
                    x += paint.measureText(w) + gap;
                    consumed += w.length() + 1;
                }
                lines++;
                lastProgress = Math.min(1f, consumed / (float) total);
                if (progressListener != null) {
                    progressListener.onProgressUpdate(lastProgress);
                }
            } while (index < queue.size());
        }
        laidOutHeight = lines * lineHeight + params.insetTop + params.insetBottom;
        if (progressListener != null) {
            if (lastProgress < 1f) {
                progressListener.onProgressUpdate(1f);
            }
            progressListener.onFinish();
        }
        startFadeIn();
    }

    /** Splits a word so the first part plus '-' fits in room, or returns null if no break fits. */
    private String[] split(String word, float room) {
        List<Integer> points = params.hyphenator.breakPoints(word);
        for (int i = points.size() - 1; i >= 0; i--) {
            String head = word.substring(0, points.get(i)) + "-";
            if (paint.measureText(head) <= room) {
                return new String[] {head, word.substring(points.get(i))};
            }
        }
        return null;
    }

    private void startFadeIn() {
        removeCallbacks(fadeStep);
        if (fadeTween != null && fadeDuration > 0) {
            fadeElapsed = 0;
            postDelayed(fadeStep, fadeStepDelay);
        } else {
            fadeElapsed = fadeDuration;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(fadeStep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int alpha = 255;
        if (fadeTween != null && fadeDuration > 0) {
            float value = fadeTween.get(Math.min(fadeElapsed, fadeDuration), 0, 255, fadeDuration);
            alpha = Math.max(0, Math.min(255, Math.round(value)));
        }
        paint.setColor(params.textColor);
        paint.setAlpha(Color.alpha(params.textColor) * alpha / 255);
        for (Word w : words) {
            canvas.drawText(w.text, w.x, w.y, paint);
        }
    }
}
