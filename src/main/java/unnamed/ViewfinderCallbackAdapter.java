/*
 * Forwards each possible result point reported during decoding to a ViewfinderView through its
 * addPossibleResultPoint method.
 */
package unnamed;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.view.ViewfinderView;

public final class ViewfinderCallbackAdapter implements ResultPointCallback {

    public ViewfinderCallbackAdapter(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinder.addPossibleResultPoint(point);
    }

    public final ViewfinderView viewfinder;
}
