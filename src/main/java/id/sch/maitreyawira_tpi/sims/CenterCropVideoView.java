package id.sch.maitreyawira_tpi.sims;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * VideoView yang melakukan center-crop (zoom to fill, tanpa distorsi).
 *
 * Ukuran video diisi lewat videoWidth / videoHeight; selama belum diketahui,
 * view memakai ukuran yang diberikan parent apa adanya.
 */
public final class CenterCropVideoView extends VideoView {
    public int videoWidth = 0;
    public int videoHeight = 0;

    public CenterCropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Checking for zero also keeps the division below from dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            // Ukuran video belum diketahui: pakai ukuran dari parent
            setMeasuredDimension(viewWidth, viewHeight);
            return;
        }
        // centerCrop: scale supaya FILL viewport (bukan FIT) — max(sx, sy) then crop
        float scale = Math.max((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        // Rounding up with ceil keeps the result from falling a pixel short of the view.
        int scaledWidth = (int) Math.ceil(videoWidth * scale);
        int scaledHeight = (int) Math.ceil(videoHeight * scale);
        // Each measured size is held to at least 1.
        setMeasuredDimension(scaledWidth > 0 ? scaledWidth : 1, scaledHeight > 0 ? scaledHeight : 1);
    }
}
