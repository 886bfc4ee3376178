/*
 * A WebView whose three constructors all pass the incoming context through getFixedContext before
 * handing it to WebView, so on API levels 21 and 22 the view is built on a context created from an
 * empty Configuration.
 */
package wwb.xuanqu.yinjie.views;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {
    public MyWebView(Context context) {
        super(getFixedContext(context));
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    /**
     * On every SDK level other than 21 and 22, the caller's context is returned unchanged.
     */
    private static Context getFixedContext(Context context){
        if(Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22)
            return context.createConfigurationContext(new Configuration());
        else
            return context;
    }
}
