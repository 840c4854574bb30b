// Stand-in for b.a.a.c, the sliding-menu activity that MainActivity extends (the ws.munday sliding
// menu, which is not served). The content layout fills the screen above the menu layout; o() slides
// the content aside to show the menu, or back over it.
package b.a.a;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.app.zimare.R;

public class c extends FragmentActivity
{
    public int C, D; // size of the content's corner that holds the menu button

    private int menuLayout, screenWidth, contentShown, animationType;
    private boolean animate, menuOnRight, open;
    private long duration;
    private FrameLayout content;

    // The content layout itself arrives through setContentView.
    public void a(int menuLayout, int contentLayout) { this.menuLayout = menuLayout; }
    public void b(boolean animate) { this.animate = animate; }
    public void a(long duration) { this.duration = duration; }
    public void c(boolean menuOnRight) { this.menuOnRight = menuOnRight; }
    public void b(int screenWidth) { this.screenWidth = screenWidth; }
    public void c(int contentShown) { this.contentShown = contentShown; } // content strip left showing when open
    public void d(int animationType) { this.animationType = animationType; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        getLayoutInflater().inflate(menuLayout, root);
        content = new FrameLayout(this);
        content.setId(R.id.ws_munday_slidingmenu_content_frame);
        TypedArray background = obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        content.setBackgroundDrawable(background.getDrawable(0));
        background.recycle();
        root.addView(content);
        super.setContentView(root);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        getLayoutInflater().inflate(layoutResID, content);
    }

    public void o()
    {
        open = !open;
        content.animate().translationX(open ? screenWidth - contentShown : 0).setDuration(animate ? duration : 0);
    }
}
