/*
 * Extends the library DocumentView so that its text-layout progress drives a ProgressBar passed in
 * by the caller, and so that one optional listener hears when layout finishes. The listener can be
 * set before or after setProgressBar, because the callback reads the field only when layout ends.
 */
package com.obvero.logicalpuzzle.Methods.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.bluejamesbond.text.DocumentView;

public class CustomDocumentView extends DocumentView {
    public CustomDocumentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomDocumentView(Context context, int defStyle) {
        super(context, defStyle);
    }

    /**
     * Optional, and null means no one is told. Only the finish callback uses it, always passing
     * true. A cancelled layout never calls it.
     */
    ProgressBarDocumentViewListener listener;

    public void setProgressBarDocumentViewListener(ProgressBarDocumentViewListener listener){
        this.listener = listener;
    }
    @Override
    public void setProgressBar(final ProgressBar progressBar) {
        // Set listener
        setOnLayoutProgressListener(new ILayoutProgressListener() {
            @Override
            public void onFinish() {
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.GONE);
                if(listener != null) {
                    listener.returnComplete(true);
                }
            }

            @Override
            public void onCancelled() {
                progressBar.setProgress(progressBar.getMax());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStart() {
                progressBar.setProgress(0);
            }

            @Override
            public void onProgressUpdate(float progress) {
                // progress is the fraction of layout done. With a max of 100, 0.25 gives 25, and
                // the int cast truncates, so 0.999 gives 99.
                progressBar.setProgress((int) (progress * progressBar.getMax()));
            }
        });
    }

    public interface ProgressBarDocumentViewListener {
        void returnComplete(boolean completed);
    }
}
